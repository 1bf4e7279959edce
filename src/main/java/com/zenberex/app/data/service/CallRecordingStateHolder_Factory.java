/*
 * Makes CallRecordingStateHolder objects, which take no dependencies, through one shared factory.
 */
package com.zenberex.app.data.service;

import dagger.internal.Factory;

public final class CallRecordingStateHolder_Factory implements Factory<CallRecordingStateHolder> {
  @Override
  public CallRecordingStateHolder get() {
    return newInstance();
  }

  public static CallRecordingStateHolder_Factory create() {
    return InstanceHolder.INSTANCE;
  }

  public static CallRecordingStateHolder newInstance() {
    return new CallRecordingStateHolder();
  }

  /**
   * The JVM initializes this holder class the first time create() reads INSTANCE, so the factory
   * is built lazily and only once.
   */
  private static final class InstanceHolder {
    static final CallRecordingStateHolder_Factory INSTANCE = new CallRecordingStateHolder_Factory();
  }
}
