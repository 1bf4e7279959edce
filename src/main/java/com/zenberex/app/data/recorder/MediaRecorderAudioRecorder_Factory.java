package com.zenberex.app.data.recorder;

import android.content.Context;

import dagger.internal.Factory;
import dagger.internal.Provider;

public final class MediaRecorderAudioRecorder_Factory implements Factory<MediaRecorderAudioRecorder> {
  private final Provider<Context> contextProvider;

  public MediaRecorderAudioRecorder_Factory(Provider<Context> contextProvider) {
    this.contextProvider = contextProvider;
  }

  @Override
  public MediaRecorderAudioRecorder get() {
    return newInstance(contextProvider.get());
  }

  public static MediaRecorderAudioRecorder_Factory create(Provider<Context> contextProvider) {
    return new MediaRecorderAudioRecorder_Factory(contextProvider);
  }

  public static MediaRecorderAudioRecorder newInstance(Context context) {
    return new MediaRecorderAudioRecorder(context);
  }
}
