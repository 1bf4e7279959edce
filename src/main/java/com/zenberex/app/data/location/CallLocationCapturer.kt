package com.zenberex.app.data.location

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.location.Location
import android.location.LocationManager
import android.os.Build
import androidx.core.content.ContextCompat
import androidx.core.location.LocationManagerCompat
import com.zenberex.app.data.diagnostics.DiagnosticCategory
import com.zenberex.app.data.diagnostics.DiagnosticsLog
import com.zenberex.app.domain.location.FixAttempt
import com.zenberex.app.domain.location.LocationFix
import com.zenberex.app.domain.location.UnavailableReason
import com.google.android.gms.location.CurrentLocationRequest
import com.google.android.gms.location.LocationServices
import com.google.android.gms.location.Priority
import com.google.android.gms.tasks.CancellationTokenSource
import com.google.android.gms.tasks.Task
import dagger.hilt.android.qualifiers.ApplicationContext
import javax.inject.Inject
import javax.inject.Singleton
import kotlin.coroutines.cancellation.CancellationException
import kotlin.coroutines.resume
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withTimeoutOrNull

/**
 * Grabs a one-shot current device location for a call; the caller decides what to do with the
 * result. Every outcome is written to the diagnostics log.
 *
 * Uses the fused provider's one-shot
 * [com.google.android.gms.location.FusedLocationProviderClient.getCurrentLocation] at high
 * accuracy, requiring a fresh fix. When that fix doesn't arrive in time, this falls back to the
 * provider's last known fix.
 *
 * Location failures are returned as a [FixAttempt.Failed] rather than thrown: permission missing
 * (checked up front, and again via a `SecurityException` catch around `getCurrentLocation`),
 * the system location toggle off ([LocationManagerCompat.isLocationEnabled]), or no fix at all
 * within the timeout. Other exceptions from `getCurrentLocation` are logged and treated like a
 * missing fresh fix.
 */
@Singleton
class CallLocationCapturer @Inject constructor(
    @ApplicationContext private val context: Context,
    private val diagnostics: DiagnosticsLog,
) {
    /**
     * Either fine or coarse access is enough to attempt a fix.
     */
    fun hasPermission(): Boolean =
        granted(Manifest.permission.ACCESS_FINE_LOCATION) || granted(Manifest.permission.ACCESS_COARSE_LOCATION)

    /**
     * Before Android Q there is no separate background permission, so foreground access is enough.
     */
    fun hasBackground(): Boolean =
        Build.VERSION.SDK_INT < Build.VERSION_CODES.Q || granted(Manifest.permission.ACCESS_BACKGROUND_LOCATION)

    private fun granted(p: String) =
        ContextCompat.checkSelfPermission(context, p) == PackageManager.PERMISSION_GRANTED

    private fun locationOn(): Boolean = runCatching {
        // A missing LocationManager throws on !!, which the catch below treats as location on.
        LocationManagerCompat.isLocationEnabled(context.getSystemService(LocationManager::class.java)!!)
    }.getOrElse { true } // if the check itself fails: assume on, let the fix attempt itself surface any real failure

    suspend fun capture(tag: String, timeoutMs: Long = TIMEOUT_MS): FixAttempt {
        if (!hasPermission()) return log(tag, FixAttempt.Failed(UnavailableReason.PermissionDenied))
        if (!locationOn()) return log(tag, FixAttempt.Failed(UnavailableReason.LocationOff))
        val client = LocationServices.getFusedLocationProviderClient(context)
        val cancel = CancellationTokenSource()
        val request = CurrentLocationRequest.Builder()
            .setPriority(Priority.PRIORITY_HIGH_ACCURACY)
            .setDurationMillis(timeoutMs)
            // No reason to accept an already-seen fix for a point-in-time question; force a fresh
            // one (and let the last-known fallback below cover the case where that never arrives).
            .setMaxUpdateAgeMillis(0L)
            .build()
        val fresh: Location? = try {
            // The outer limit is one second past the request's own duration, so the provider
            // normally gives up first; if it hangs, this yields null instead of throwing.
            withTimeoutOrNull(timeoutMs + 1_000) { client.getCurrentLocation(request, cancel.token).awaitOrNull() }
        } catch (t: SecurityException) {
            // Permission was revoked between our up-front check and this call.
            return log(tag, FixAttempt.Failed(UnavailableReason.PermissionDenied), t.message)
        } catch (t: CancellationException) {
            // Rethrown so the caller's cancellation is not swallowed by the generic catch below.
            throw t
        } catch (t: Exception) {
            diagnostics.log(DiagnosticCategory.Location, "Location $tag: getCurrentLocation error ${t::class.java.simpleName}: ${t.message}")
            null
        } finally {
            // Runs on every exit path, so the pending request is stopped once we stop waiting.
            cancel.cancel()
        }
        if (fresh != null) return log(tag, FixAttempt.Got(fresh.toFix(lastKnown = false)))
        // Nothing fresh inside the timeout: fall back to the provider's last known fix rather than
        // refusing to report a location at all.
        val last = runCatching { withTimeoutOrNull(3_000) { client.lastLocation.awaitOrNull() } }.getOrNull()
        if (last != null) return log(tag, FixAttempt.Got(last.toFix(lastKnown = true)), note = "fresh fix timed out; using last known")
        return log(tag, FixAttempt.Failed(UnavailableReason.Timeout))
    }

    private fun log(tag: String, attempt: FixAttempt, note: String? = null): FixAttempt {
        val outcome = when (attempt) {
            is FixAttempt.Got -> {
                val f = attempt.fix
                val how = if (f.lastKnown) "last-known" else "fresh"
                // Whole seconds, truncated: a fix taken 61,500 ms ago logs as age=61s.
                val age = (System.currentTimeMillis() - f.timeMillis) / 1000
                "$how fix, \u00b1${f.accuracyM?.let(Math::round) ?: "?"} m, provider=${f.provider}, age=${age}s"
            }
            is FixAttempt.Failed -> "unavailable: ${attempt.reason.label}"
        }
        val extra = note?.let { " ($it)" }.orEmpty()
        diagnostics.log(DiagnosticCategory.Location, "Location $tag: $outcome$extra")
        return attempt
    }

    /**
     * Accuracy is null when the Location carries none, and the log shows "?".
     */
    private fun Location.toFix(lastKnown: Boolean) = LocationFix(
        lat = latitude,
        lng = longitude,
        timeMillis = time,
        accuracyM = if (hasAccuracy()) accuracy else null,
        provider = provider,
        lastKnown = lastKnown,
    )

    // Awaits the task's result; a failed or cancelled task resumes with null instead of throwing.
    private suspend fun <T> Task<T>.awaitOrNull(): T? = suspendCancellableCoroutine { cont ->
        addOnSuccessListener { if (cont.isActive) cont.resume(it) }
        // A failed or cancelled task yields null, so the caller falls through to the last-known
        // fix. The isActive check skips listeners that fire after the timeout has already
        // cancelled the wait.
        addOnFailureListener { if (cont.isActive) cont.resume(null) }
        addOnCanceledListener { if (cont.isActive) cont.resume(null) }
    }

    companion object {
        /**
         * With this default the outer wait is 21 s.
         */
        const val TIMEOUT_MS = 20_000L
    }
}
