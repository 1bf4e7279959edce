/*
 * Registers RecordingsViewModel in two Dagger map multibindings under a lazy class key:
 * BindsModule contributes the instance typed as ViewModel, and KeyModule contributes true for the
 * same key.
 */
package com.zenberex.app.presentation.recordings;

import androidx.lifecycle.ViewModel;

import dagger.Binds;
import dagger.Provides;
import dagger.multibindings.IntoMap;
import dagger.multibindings.LazyClassKey;

public final class RecordingsViewModel_HiltModules {
  private RecordingsViewModel_HiltModules() {
  }

  @dagger.Module
  public static abstract class BindsModule {
    private BindsModule() {
    }

    @Binds
    @IntoMap
    @LazyClassKey(RecordingsViewModel.class)
    public abstract ViewModel binds(RecordingsViewModel vm);
  }

  @dagger.Module
  public static final class KeyModule {
    private KeyModule() {
    }

    /**
     * The ProvideFactory in this package exposes this value.
     */
    @Provides
    @IntoMap
    @LazyClassKey(RecordingsViewModel.class)
    public static boolean provide() {
      return true;
    }
  }
}
