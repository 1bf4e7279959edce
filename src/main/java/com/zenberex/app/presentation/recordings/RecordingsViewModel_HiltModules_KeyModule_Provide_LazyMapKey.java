package com.zenberex.app.presentation.recordings;

public final class RecordingsViewModel_HiltModules_KeyModule_Provide_LazyMapKey {
  // Keeps the keyed class referenced so its name stays resolvable.
  static RecordingsViewModel keepFieldType;

  /**
   * String form of the key; must equal RecordingsViewModel's fully qualified name.
   */
  public static String lazyClassKeyName = "com.zenberex.app.presentation.recordings.RecordingsViewModel";
}
