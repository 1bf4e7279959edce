package com.zenberex.app.data.recorder;

import android.content.Context;

import dagger.internal.Factory;
import dagger.internal.Provider;

public final class AudioRecordAacRecorder_Factory implements Factory<AudioRecordAacRecorder> {
  private final Provider<Context> contextProvider;

  public AudioRecordAacRecorder_Factory(Provider<Context> contextProvider) {
    this.contextProvider = contextProvider;
  }

  @Override
  public AudioRecordAacRecorder get() {
    return newInstance(contextProvider.get());
  }

  public static AudioRecordAacRecorder_Factory create(Provider<Context> contextProvider) {
    return new AudioRecordAacRecorder_Factory(contextProvider);
  }

  public static AudioRecordAacRecorder newInstance(Context context) {
    return new AudioRecordAacRecorder(context);
  }
}
