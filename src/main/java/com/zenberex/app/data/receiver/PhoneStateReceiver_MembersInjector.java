package com.zenberex.app.data.receiver;

import com.zenberex.app.data.call.CallDetector;

import dagger.MembersInjector;
import dagger.internal.Provider;

public final class PhoneStateReceiver_MembersInjector implements MembersInjector<PhoneStateReceiver> {
  private final Provider<CallDetector> detectorProvider;

  public PhoneStateReceiver_MembersInjector(Provider<CallDetector> detectorProvider) {
    this.detectorProvider = detectorProvider;
  }

  public static MembersInjector<PhoneStateReceiver> create(
      Provider<CallDetector> detectorProvider) {
    return new PhoneStateReceiver_MembersInjector(detectorProvider);
  }

  @Override
  public void injectMembers(PhoneStateReceiver instance) {
    injectDetector(instance, detectorProvider.get());
  }

  public static void injectDetector(PhoneStateReceiver instance, CallDetector detector) {
    instance.detector = detector;
  }
}
