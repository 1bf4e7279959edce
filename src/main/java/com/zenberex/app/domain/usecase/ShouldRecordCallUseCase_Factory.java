/*
 * Supplies ShouldRecordCallUseCase, which takes no dependencies, so a single shared factory object
 * serves every caller of create.
 */
package com.zenberex.app.domain.usecase;

import dagger.internal.Factory;

public final class ShouldRecordCallUseCase_Factory implements Factory<ShouldRecordCallUseCase> {
  @Override
  public ShouldRecordCallUseCase get() {
    return newInstance();
  }

  public static ShouldRecordCallUseCase_Factory create() {
    return InstanceHolder.INSTANCE;
  }

  public static ShouldRecordCallUseCase newInstance() {
    return new ShouldRecordCallUseCase();
  }

  /**
   * The holder defers building the shared factory until create first reads INSTANCE, and class
   * initialisation runs that only once.
   */
  private static final class InstanceHolder {
    static final ShouldRecordCallUseCase_Factory INSTANCE = new ShouldRecordCallUseCase_Factory();
  }
}
