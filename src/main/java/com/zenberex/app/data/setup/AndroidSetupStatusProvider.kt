/*
 * Builds a setup snapshot by first resolving the unused-app restriction state, then checking each
 * setup requirement against the application context and collecting the met ones into a set. The
 * restriction lookup waits on a platform future under a timeout and turns timeouts and exceptions
 * into NotAvailable, so snapshot always has a state to record. That same state is stored in the
 * snapshot and decides whether UnusedAppRestrictions counts as met.
 */
package com.zenberex.app.data.setup

import android.Manifest
import android.content.Context
import android.util.Log
import androidx.concurrent.futures.await
import androidx.core.content.PackageManagerCompat
import com.zenberex.app.domain.setup.SetupItem
import com.zenberex.app.domain.setup.SetupSnapshot
import com.zenberex.app.domain.setup.SetupStatusProvider
import com.zenberex.app.domain.setup.UnusedAppRestrictionsState
import dagger.hilt.android.qualifiers.ApplicationContext
import java.util.concurrent.CancellationException
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeout

/**
 * Holds no mutable state, so every snapshot call re-runs all checks and reflects the moment of the
 * call.
 */
@Singleton
class AndroidSetupStatusProvider @Inject constructor(
    @ApplicationContext private val context: Context,
    private val io: CoroutineDispatcher,
) : SetupStatusProvider {

    override suspend fun snapshot(): SetupSnapshot {
        // Resolved first, on the IO dispatcher and bounded by a timeout.
        val unusedState = unusedAppRestrictions()
        // An item whose check fails is simply absent from the set; nothing records why it failed.
        val satisfied = buildSet {
            if (context.isGranted(audioReadPermission)) add(SetupItem.AudioFiles)
            if (context.hasAll(phonePermissions)) add(SetupItem.Phone)
            if (context.isGranted(Manifest.permission.RECORD_AUDIO)) add(SetupItem.Microphone)
            if (context.hasAll(notificationPermissions)) add(SetupItem.Notifications)
            if (context.isGranted(Manifest.permission.READ_CONTACTS)) add(SetupItem.Contacts)
            if (context.isHelperAccessibilityEnabled()) add(SetupItem.Accessibility)
            if (context.isIgnoringBatteryOptimizations()) {
                add(SetupItem.Battery)
            }
            // Satisfied unless the restrictions are reported as active.
            if (unusedState != UnusedAppRestrictionsState.Enabled) {
                // Disabled and NotAvailable both land here, so a timed-out lookup still marks this
                // item as met; only Enabled leaves it out.
                add(SetupItem.UnusedAppRestrictions)
            }
        }
        return SetupSnapshot(
            satisfied = satisfied,
            unusedAppRestrictions = unusedState,
        )
    }

    /**
     * "Pause app activity if unused" state via the ListenableFuture Jetpack
     * API, bounded by a timeout and run on IO. Any timeout/error fails soft to
     * [UnusedAppRestrictionsState.NotAvailable] rather than blocking setup.
     */
    private suspend fun unusedAppRestrictions(): UnusedAppRestrictionsState =
        withContext(io) {
            try {
                val status = withTimeout(STATUS_TIMEOUT_MS) {
                    PackageManagerCompat
                        .getUnusedAppRestrictionsStatus(context)
                        .await()
                }
                mapUnusedAppRestrictionsStatus(status)
            } catch (c: CancellationException) {
                if (c !is TimeoutCancellationException) throw c
                Log.w(TAG, "Unused-app restriction status timed out")
                UnusedAppRestrictionsState.NotAvailable
            } catch (e: Exception) {
                Log.w(TAG, "Unused-app restriction status unavailable", e)
                UnusedAppRestrictionsState.NotAvailable
            }
        }

    private companion object {
        const val TAG = "SetupStatus"

        // Bounded wait for the platform answer.
        const val STATUS_TIMEOUT_MS = 3_000L
    }
}
