package com.zenberex.app.data.receiver;

import com.zenberex.app.data.service.CallMonitorController;

import dagger.MembersInjector;
import dagger.internal.Provider;

public final class BootReceiver_MembersInjector implements MembersInjector<BootReceiver> {
  private final Provider<CallMonitorController> controllerProvider;

  public BootReceiver_MembersInjector(Provider<CallMonitorController> controllerProvider) {
    this.controllerProvider = controllerProvider;
  }

  public static MembersInjector<BootReceiver> create(
      Provider<CallMonitorController> controllerProvider) {
    return new BootReceiver_MembersInjector(controllerProvider);
  }

  @Override
  public void injectMembers(BootReceiver instance) {
    injectController(instance, controllerProvider.get());
  }

  public static void injectController(BootReceiver instance, CallMonitorController controller) {
    instance.controller = controller;
  }
}
