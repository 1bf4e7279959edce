/*
 * Creates TextLogStore objects for Dagger from a Context provider, resolving the Context only when
 * get runs and building a new store each time.
 */
package com.zenberex.app.data.texts;

import android.content.Context;

import dagger.internal.Factory;
import dagger.internal.Provider;

public final class TextLogStore_Factory implements Factory<TextLogStore> {
  private final Provider<Context> contextProvider;

  public TextLogStore_Factory(Provider<Context> contextProvider) {
    this.contextProvider = contextProvider;
  }

  @Override
  public TextLogStore get() {
    return newInstance(contextProvider.get());
  }

  public static TextLogStore_Factory create(Provider<Context> contextProvider) {
    return new TextLogStore_Factory(contextProvider);
  }

  /**
   * Direct constructor path shared with get, for callers that already hold a Context.
   */
  public static TextLogStore newInstance(Context context) {
    return new TextLogStore(context);
  }
}
