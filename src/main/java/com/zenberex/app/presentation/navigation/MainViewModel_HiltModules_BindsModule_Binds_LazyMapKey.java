package com.zenberex.app.presentation.navigation;

public final class MainViewModel_HiltModules_BindsModule_Binds_LazyMapKey {
  // Keeps the keyed class referenced so its name stays resolvable.
  static MainViewModel keepFieldType;

  /**
   * String form of the key; must equal MainViewModel's fully qualified name.
   */
  public static String lazyClassKeyName = "com.zenberex.app.presentation.navigation.MainViewModel";
}
