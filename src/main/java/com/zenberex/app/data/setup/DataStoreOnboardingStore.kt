/*
 * Persists onboarding progress in a Preferences DataStore named "onboarding": a completed flag and
 * a set of snoozed setup items. The state flow decodes the stored preferences into an
 * OnboardingState on every change, current takes one snapshot of it, and each setter writes one
 * key in its own edit. On first access, the delegate's migration copies the onboarding key out of
 * the legacy SharedPreferences file.
 */
package com.zenberex.app.data.setup

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.SharedPreferencesMigration
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.booleanPreferencesKey
import androidx.datastore.preferences.core.stringSetPreferencesKey
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.preferencesDataStore
import com.zenberex.app.data.settings.SharedPrefsSettingsRepository
import com.zenberex.app.domain.setup.OnboardingState
import com.zenberex.app.domain.setup.OnboardingStore
import com.zenberex.app.domain.setup.SetupItem
import dagger.hilt.android.qualifiers.ApplicationContext
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map

/**
 * Kept as a top-level delegate so the process holds one DataStore for this file, since two active
 * instances on the same file fail at runtime.
 */
private val Context.onboardingDataStore: DataStore<Preferences> by preferencesDataStore(
    name = "onboarding",
    produceMigrations = { context ->
        listOf(SharedPreferencesMigration(context, SharedPrefsSettingsRepository.FILE, setOf(SharedPrefsSettingsRepository.K_ONBOARDING)))
    },
)

/**
 * DataStore-backed [OnboardingStore]. `onboarding_completed` is seeded from the legacy
 * `settings` SharedPreferences (see [SharedPreferencesMigration] above). Snoozed items are
 * stored by their enum names; names that no longer match a [SetupItem] are ignored.
 */
@Singleton
class DataStoreOnboardingStore @Inject constructor(
    @ApplicationContext context: Context,
) : OnboardingStore {

    private val store: DataStore<Preferences> = context.onboardingDataStore

    // Missing keys read as not completed and nothing snoozed; a stored set {known name, stale
    // name} yields only the known item.
    override val state: Flow<OnboardingState> = store.data.map { prefs ->
        OnboardingState(
            completed = prefs[COMPLETED] ?: false,
            snoozed = (prefs[SNOOZED] ?: emptySet())
                .mapNotNull { name -> SetupItem.entries.firstOrNull { it.name == name } }
                .toSet(),
        )
    }

    // Suspends until the first emission arrives, then stops collecting.
    override suspend fun current(): OnboardingState = state.first()

    override suspend fun setCompleted(completed: Boolean) {
        store.edit { it[COMPLETED] = completed }
    }

    override suspend fun setSnoozed(items: Set<SetupItem>) {
        // Overwrites the whole set, so passing an empty set clears every snooze.
        store.edit { it[SNOOZED] = items.map(SetupItem::name).toSet() }
    }

    private companion object {
        val COMPLETED = booleanPreferencesKey("onboarding_completed")
        val SNOOZED = stringSetPreferencesKey("onboarding_snoozed")
    }
}
