/*
 * Creates SpeakerphoneController objects from a Context provider. Each get() fetches the Context
 * and builds a new controller, and newInstance does the same for a Context already in hand.
 */
package com.zenberex.app.data.service;

import android.content.Context;

import dagger.internal.Factory;
import dagger.internal.Provider;

public final class SpeakerphoneController_Factory implements Factory<SpeakerphoneController> {
  private final Provider<Context> contextProvider;

  public SpeakerphoneController_Factory(Provider<Context> contextProvider) {
    this.contextProvider = contextProvider;
  }

  @Override
  public SpeakerphoneController get() {
    return newInstance(contextProvider.get());
  }

  public static SpeakerphoneController_Factory create(Provider<Context> contextProvider) {
    return new SpeakerphoneController_Factory(contextProvider);
  }

  public static SpeakerphoneController newInstance(Context context) {
    return new SpeakerphoneController(context);
  }
}
