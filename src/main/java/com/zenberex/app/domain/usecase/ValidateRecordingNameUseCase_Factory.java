/*
 * Supplies ValidateRecordingNameUseCase, which takes no dependencies, through one shared factory
 * object; each get still returns a new use case.
 */
package com.zenberex.app.domain.usecase;

import dagger.internal.Factory;

public final class ValidateRecordingNameUseCase_Factory implements Factory<ValidateRecordingNameUseCase> {
  @Override
  public ValidateRecordingNameUseCase get() {
    return newInstance();
  }

  public static ValidateRecordingNameUseCase_Factory create() {
    return InstanceHolder.INSTANCE;
  }

  public static ValidateRecordingNameUseCase newInstance() {
    return new ValidateRecordingNameUseCase();
  }

  /**
   * The shared factory is created once, the first time create reads INSTANCE and this holder class
   * is initialised.
   */
  private static final class InstanceHolder {
    static final ValidateRecordingNameUseCase_Factory INSTANCE = new ValidateRecordingNameUseCase_Factory();
  }
}
