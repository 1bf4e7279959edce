package com.zenberex.app.data.receiver;

public interface PhoneStateReceiver_GeneratedInjector {
  void injectPhoneStateReceiver(PhoneStateReceiver phoneStateReceiver);
}
