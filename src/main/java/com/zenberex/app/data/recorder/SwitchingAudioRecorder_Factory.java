package com.zenberex.app.data.recorder;

import com.zenberex.app.domain.settings.SettingsRepository;

import dagger.internal.Factory;
import dagger.internal.Provider;

public final class SwitchingAudioRecorder_Factory implements Factory<SwitchingAudioRecorder> {
  private final Provider<AudioRecordAacRecorder> enhancedProvider;

  private final Provider<MediaRecorderAudioRecorder> standardProvider;

  private final Provider<SettingsRepository> settingsProvider;

  public SwitchingAudioRecorder_Factory(Provider<AudioRecordAacRecorder> enhancedProvider,
      Provider<MediaRecorderAudioRecorder> standardProvider,
      Provider<SettingsRepository> settingsProvider) {
    this.enhancedProvider = enhancedProvider;
    this.standardProvider = standardProvider;
    this.settingsProvider = settingsProvider;
  }

  @Override
  public SwitchingAudioRecorder get() {
    return newInstance(enhancedProvider.get(), standardProvider.get(), settingsProvider.get());
  }

  public static SwitchingAudioRecorder_Factory create(
      Provider<AudioRecordAacRecorder> enhancedProvider,
      Provider<MediaRecorderAudioRecorder> standardProvider,
      Provider<SettingsRepository> settingsProvider) {
    return new SwitchingAudioRecorder_Factory(enhancedProvider, standardProvider, settingsProvider);
  }

  public static SwitchingAudioRecorder newInstance(AudioRecordAacRecorder enhanced,
      MediaRecorderAudioRecorder standard, SettingsRepository settings) {
    return new SwitchingAudioRecorder(enhanced, standard, settings);
  }
}
