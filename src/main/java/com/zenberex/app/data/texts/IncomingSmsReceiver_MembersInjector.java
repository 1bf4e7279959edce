/*
 * Sets the logger and settings fields on an IncomingSmsReceiver that has already been constructed.
 * injectMembers resolves each provider and passes the result to a static setter, and those setters
 * can also be called directly with values the caller already holds.
 */
package com.zenberex.app.data.texts;

import com.zenberex.app.domain.settings.SettingsRepository;

import dagger.MembersInjector;
import dagger.internal.Provider;

public final class IncomingSmsReceiver_MembersInjector implements MembersInjector<IncomingSmsReceiver> {
  private final Provider<IncomingTextLogger> loggerProvider;

  private final Provider<SettingsRepository> settingsProvider;

  public IncomingSmsReceiver_MembersInjector(Provider<IncomingTextLogger> loggerProvider,
      Provider<SettingsRepository> settingsProvider) {
    this.loggerProvider = loggerProvider;
    this.settingsProvider = settingsProvider;
  }

  public static MembersInjector<IncomingSmsReceiver> create(
      Provider<IncomingTextLogger> loggerProvider, Provider<SettingsRepository> settingsProvider) {
    return new IncomingSmsReceiver_MembersInjector(loggerProvider, settingsProvider);
  }

  @Override
  public void injectMembers(IncomingSmsReceiver instance) {
    // The logger is assigned before the settings, and both providers are resolved on every call,
    // so nothing is shared between receivers through this class itself.
    injectLogger(instance, loggerProvider.get());
    injectSettings(instance, settingsProvider.get());
  }

  public static void injectLogger(IncomingSmsReceiver instance, IncomingTextLogger logger) {
    // Writes the field directly from another class, so logger and settings must not be private in
    // IncomingSmsReceiver.
    instance.logger = logger;
  }

  public static void injectSettings(IncomingSmsReceiver instance, SettingsRepository settings) {
    instance.settings = settings;
  }
}
