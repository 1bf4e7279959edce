/*
 * Supplies FilterRecordingsUseCase, which takes no dependencies, so a single shared factory object
 * serves every caller of create.
 */
package com.zenberex.app.domain.usecase;

import dagger.internal.Factory;

public final class FilterRecordingsUseCase_Factory implements Factory<FilterRecordingsUseCase> {
  @Override
  public FilterRecordingsUseCase get() {
    return newInstance();
  }

  public static FilterRecordingsUseCase_Factory create() {
    return InstanceHolder.INSTANCE;
  }

  public static FilterRecordingsUseCase newInstance() {
    return new FilterRecordingsUseCase();
  }

  /**
   * The holder defers building the shared factory until create first reads INSTANCE, and class
   * initialisation runs that only once, even if several first calls arrive together.
   */
  private static final class InstanceHolder {
    static final FilterRecordingsUseCase_Factory INSTANCE = new FilterRecordingsUseCase_Factory();
  }
}
