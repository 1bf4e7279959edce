package com.zenberex.app.presentation.onboarding;

public final class OnboardingViewModel_HiltModules_BindsModule_Binds_LazyMapKey {
  // Keeps the keyed class referenced so its name stays resolvable.
  static OnboardingViewModel keepFieldType;

  /**
   * String form of the key; must equal OnboardingViewModel's fully qualified name.
   */
  public static String lazyClassKeyName = "com.zenberex.app.presentation.onboarding.OnboardingViewModel";
}
