/*
 * Builds RecordingsViewModel instances for Dagger from twelve providers: five use cases plus
 * settings, a player, playback adjustments, an exporter, a Clock, a setup checker and a location
 * store. get() draws one value from every provider and forwards them to newInstance, which calls
 * the constructor in the same order, while create() only wraps providers in a new factory. Apart
 * from the providers nothing is stored, so each get() produces a separate view model and the
 * factory itself can be reused.
 */
package com.zenberex.app.presentation.recordings;

import com.zenberex.app.data.location.CallLocationStore;
import com.zenberex.app.data.setup.RequiredSetupChecker;
import com.zenberex.app.domain.audio.AudioExporter;
import com.zenberex.app.domain.audio.PlaybackAdjustmentsRepository;
import com.zenberex.app.domain.player.AudioPlayer;
import com.zenberex.app.domain.settings.SettingsRepository;
import com.zenberex.app.domain.usecase.DeleteRecordingUseCase;
import com.zenberex.app.domain.usecase.FilterRecordingsUseCase;
import com.zenberex.app.domain.usecase.ObserveRecordingsUseCase;
import com.zenberex.app.domain.usecase.RefreshRecordingsUseCase;
import com.zenberex.app.domain.usecase.RenameRecordingUseCase;

import dagger.internal.Factory;
import dagger.internal.Provider;

import java.time.Clock;

public final class RecordingsViewModel_Factory implements Factory<RecordingsViewModel> {
  private final Provider<ObserveRecordingsUseCase> observeRecordingsProvider;

  private final Provider<RefreshRecordingsUseCase> refreshRecordingsProvider;

  private final Provider<RenameRecordingUseCase> renameRecordingProvider;

  private final Provider<DeleteRecordingUseCase> deleteRecordingProvider;

  private final Provider<FilterRecordingsUseCase> filterRecordingsProvider;

  private final Provider<SettingsRepository> settingsRepositoryProvider;

  private final Provider<AudioPlayer> playerProvider;

  private final Provider<PlaybackAdjustmentsRepository> adjustmentsProvider;

  private final Provider<AudioExporter> exporterProvider;

  /**
   * The java.time.Clock comes from the graph like any other dependency, so the view model receives
   * whichever Clock is bound, whether the system clock or a fixed one.
   */
  private final Provider<Clock> clockProvider;

  private final Provider<RequiredSetupChecker> requiredSetupProvider;

  private final Provider<CallLocationStore> locationStoreProvider;

  /**
   * Stores the providers without calling them; no dependency is created until get() runs, so
   * building the factory triggers none of the twelve dependencies.
   */
  public RecordingsViewModel_Factory(Provider<ObserveRecordingsUseCase> observeRecordingsProvider,
      Provider<RefreshRecordingsUseCase> refreshRecordingsProvider,
      Provider<RenameRecordingUseCase> renameRecordingProvider,
      Provider<DeleteRecordingUseCase> deleteRecordingProvider,
      Provider<FilterRecordingsUseCase> filterRecordingsProvider,
      Provider<SettingsRepository> settingsRepositoryProvider, Provider<AudioPlayer> playerProvider,
      Provider<PlaybackAdjustmentsRepository> adjustmentsProvider,
      Provider<AudioExporter> exporterProvider, Provider<Clock> clockProvider,
      Provider<RequiredSetupChecker> requiredSetupProvider,
      Provider<CallLocationStore> locationStoreProvider) {
    this.observeRecordingsProvider = observeRecordingsProvider;
    this.refreshRecordingsProvider = refreshRecordingsProvider;
    this.renameRecordingProvider = renameRecordingProvider;
    this.deleteRecordingProvider = deleteRecordingProvider;
    this.filterRecordingsProvider = filterRecordingsProvider;
    this.settingsRepositoryProvider = settingsRepositoryProvider;
    this.playerProvider = playerProvider;
    this.adjustmentsProvider = adjustmentsProvider;
    this.exporterProvider = exporterProvider;
    this.clockProvider = clockProvider;
    this.requiredSetupProvider = requiredSetupProvider;
    this.locationStoreProvider = locationStoreProvider;
  }

  @Override
  public RecordingsViewModel get() {
    // Calls the twelve providers left to right, once each, in the constructor's parameter order;
    // if any provider throws, no view model is built and the exception propagates out of get().
    return newInstance(observeRecordingsProvider.get(), refreshRecordingsProvider.get(), renameRecordingProvider.get(), deleteRecordingProvider.get(), filterRecordingsProvider.get(), settingsRepositoryProvider.get(), playerProvider.get(), adjustmentsProvider.get(), exporterProvider.get(), clockProvider.get(), requiredSetupProvider.get(), locationStoreProvider.get());
  }

  /**
   * Returns a new factory on every call rather than a shared one, unlike the key factory in this
   * package, which hands out a single cached instance.
   */
  public static RecordingsViewModel_Factory create(
      Provider<ObserveRecordingsUseCase> observeRecordingsProvider,
      Provider<RefreshRecordingsUseCase> refreshRecordingsProvider,
      Provider<RenameRecordingUseCase> renameRecordingProvider,
      Provider<DeleteRecordingUseCase> deleteRecordingProvider,
      Provider<FilterRecordingsUseCase> filterRecordingsProvider,
      Provider<SettingsRepository> settingsRepositoryProvider, Provider<AudioPlayer> playerProvider,
      Provider<PlaybackAdjustmentsRepository> adjustmentsProvider,
      Provider<AudioExporter> exporterProvider, Provider<Clock> clockProvider,
      Provider<RequiredSetupChecker> requiredSetupProvider,
      Provider<CallLocationStore> locationStoreProvider) {
    return new RecordingsViewModel_Factory(observeRecordingsProvider, refreshRecordingsProvider, renameRecordingProvider, deleteRecordingProvider, filterRecordingsProvider, settingsRepositoryProvider, playerProvider, adjustmentsProvider, exporterProvider, clockProvider, requiredSetupProvider, locationStoreProvider);
  }

  /**
   * Argument order must match the RecordingsViewModel constructor exactly; get() routes through
   * this method, so the provider path and a direct call with ready dependencies construct the
   * object the same way.
   */
  public static RecordingsViewModel newInstance(ObserveRecordingsUseCase observeRecordings,
      RefreshRecordingsUseCase refreshRecordings, RenameRecordingUseCase renameRecording,
      DeleteRecordingUseCase deleteRecording, FilterRecordingsUseCase filterRecordings,
      SettingsRepository settingsRepository, AudioPlayer player,
      PlaybackAdjustmentsRepository adjustments, AudioExporter exporter, Clock clock,
      RequiredSetupChecker requiredSetup, CallLocationStore locationStore) {
    return new RecordingsViewModel(observeRecordings, refreshRecordings, renameRecording, deleteRecording, filterRecordings, settingsRepository, player, adjustments, exporter, clock, requiredSetup, locationStore);
  }
}
