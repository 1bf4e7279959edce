package com.zenberex.app.data.player;

import android.content.Context;

import dagger.internal.Factory;
import dagger.internal.Provider;

import kotlinx.coroutines.CoroutineScope;

public final class MediaPlayerAudioPlayer_Factory implements Factory<MediaPlayerAudioPlayer> {
  private final Provider<Context> contextProvider;

  private final Provider<CoroutineScope> scopeProvider;

  public MediaPlayerAudioPlayer_Factory(Provider<Context> contextProvider,
      Provider<CoroutineScope> scopeProvider) {
    this.contextProvider = contextProvider;
    this.scopeProvider = scopeProvider;
  }

  @Override
  public MediaPlayerAudioPlayer get() {
    return newInstance(contextProvider.get(), scopeProvider.get());
  }

  public static MediaPlayerAudioPlayer_Factory create(Provider<Context> contextProvider,
      Provider<CoroutineScope> scopeProvider) {
    return new MediaPlayerAudioPlayer_Factory(contextProvider, scopeProvider);
  }

  public static MediaPlayerAudioPlayer newInstance(Context context, CoroutineScope scope) {
    return new MediaPlayerAudioPlayer(context, scope);
  }
}
