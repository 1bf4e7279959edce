/*
 * Supplies SelectExpiredRecordingsUseCase, which takes no dependencies, so create always returns
 * one shared factory object while get still builds a new use case on each call.
 */
package com.zenberex.app.domain.usecase;

import dagger.internal.Factory;

public final class SelectExpiredRecordingsUseCase_Factory implements Factory<SelectExpiredRecordingsUseCase> {
  @Override
  public SelectExpiredRecordingsUseCase get() {
    return newInstance();
  }

  public static SelectExpiredRecordingsUseCase_Factory create() {
    return InstanceHolder.INSTANCE;
  }

  public static SelectExpiredRecordingsUseCase newInstance() {
    return new SelectExpiredRecordingsUseCase();
  }

  /**
   * Class initialisation of this holder creates the shared factory once, on the first read of
   * INSTANCE.
   */
  private static final class InstanceHolder {
    static final SelectExpiredRecordingsUseCase_Factory INSTANCE = new SelectExpiredRecordingsUseCase_Factory();
  }
}
