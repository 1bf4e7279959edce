package com.zenberex.app

import android.Manifest
import android.accessibilityservice.AccessibilityServiceInfo
import android.content.pm.ResolveInfo
import android.content.pm.ServiceInfo
import android.view.accessibility.AccessibilityManager
import android.content.ContentValues
import android.net.ConnectivityManager
import android.net.NetworkInfo
import android.net.Uri
import android.os.PowerManager
import android.provider.CallLog
import android.provider.ContactsContract
import android.provider.Telephony
import androidx.startup.InitializationProvider
import androidx.test.core.app.ApplicationProvider
import com.zenberex.app.data.calllog.AndroidCallLogRepository
import com.zenberex.app.data.diagnostics.DiagnosticCategory
import com.zenberex.app.data.diagnostics.DiagnosticsLog
import com.zenberex.app.data.location.CallLocationStore
import com.zenberex.app.data.location.setPhonePosition
import com.zenberex.app.data.repository.MediaStoreRecordingsRepository
import com.zenberex.app.data.repository.publishRecording
import com.zenberex.app.data.settings.SharedPrefsSettingsRepository
import com.zenberex.app.data.service.CallRecordingHelperService
import com.zenberex.app.data.setup.DataStoreOnboardingStore
import com.zenberex.app.data.setup.RequiredSetupChecker
import com.zenberex.app.data.texts.TextLogStore
import com.zenberex.app.domain.call.CallFileNameBuilder
import com.zenberex.app.domain.location.CallLocation
import com.zenberex.app.domain.location.LocationClassifier
import com.zenberex.app.domain.location.LocationFix
import com.zenberex.app.domain.model.CallDirection
import com.zenberex.app.domain.texts.IncomingText
import com.zenberex.app.stubs.CallLogProviderStandIn
import com.zenberex.app.stubs.ContactsProviderStandIn
import com.zenberex.app.stubs.DocumentsProviderStandIn
import com.zenberex.app.stubs.MediaStoreStandIn
import com.zenberex.app.stubs.SmsProviderStandIn
import java.time.Clock
import java.time.LocalDateTime
import java.time.ZoneId
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import org.junit.rules.ExternalResource
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.ShadowNetworkInfo
import org.robolectric.shadows.util.DataSource

/**
 * The phone the app runs on here: the stand-ins from stubs/ registered, the permissions given,
 * its position set, on Wi-Fi, and a few calls (recordings, call log, contacts, where they took
 * place) and texts in them.
 * [setupComplete]: every required setup step is done too (helper enabled, battery exemption,
 * unused-app restrictions confirmed off). [permissions] are the ones given. As a rule, it runs
 * before the activity starts.
 */
class SeededDevice(
    private val setupComplete: Boolean = true,
    private val permissions: Array<String> = PERMISSIONS,
) : ExternalResource() {
    val app: CallRecorderApp get() = ApplicationProvider.getApplicationContext()
    lateinit var documents: DocumentsProviderStandIn
        private set

    public override fun before() {
        MediaStoreStandIn.register()
        Robolectric.setupContentProvider(CallLogProviderStandIn::class.java, CallLog.AUTHORITY)
        Robolectric.setupContentProvider(ContactsProviderStandIn::class.java, ContactsContract.AUTHORITY)
        Robolectric.setupContentProvider(SmsProviderStandIn::class.java, Telephony.Sms.CONTENT_URI.authority)
        documents = DocumentsProviderStandIn.register()
        // What the system does at process start for the manifest's providers: androidx.startup (WorkManager).
        Robolectric.setupContentProvider(InitializationProvider::class.java, "${app.packageName}.androidx-startup")
        shadowOf(app).grantPermissions(*permissions)
        app.setPhonePosition(48.8584, 2.2945) // where the phone is now: the fused location stand-in answers with it
        // On Wi-Fi: work that waits for an unmetered network (Drive backups) goes ahead.
        shadowOf(app.getSystemService(ConnectivityManager::class.java)).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(
            NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED))
        runBlocking { DataStoreOnboardingStore(app).setCompleted(true) }
        if (setupComplete) completeSetup()
        val settings = SharedPrefsSettingsRepository(app)
        settings.setAutoRecordEnabled(true)
        settings.setLocationTracking(true)
        settings.setTextLogEnabled(true)
        seed(settings)
    }

    /** What the user does in the system's screens: battery exemption, unused-app restrictions off, the helper on. */
    fun completeSetup() {
        shadowOf(app.getSystemService(PowerManager::class.java)).setIgnoringBatteryOptimizations(app.packageName, true)
        RequiredSetupChecker(app).confirmUnusedAppsOff()
        // The user turned the call-recording helper on in the accessibility settings.
        val helper = AccessibilityServiceInfo().apply {
            setResolveInfo(ResolveInfo().apply {
                serviceInfo = ServiceInfo().apply { packageName = app.packageName; name = CallRecordingHelperService::class.java.name }
            })
        }
        shadowOf(app.getSystemService(AccessibilityManager::class.java)).setEnabledAccessibilityServiceList(listOf(helper))
    }

    private fun seed(settings: SharedPrefsSettingsRepository) {
        val clock = Clock.systemDefaultZone()
        val log = DiagnosticsLog(app, clock)
        val repository = MediaStoreRecordingsRepository(app, Dispatchers.Unconfined, AndroidCallLogRepository(app), log, settings)
        // Two hours ago, not a set hour: a call the phone takes now is then the call log's latest.
        val today = LocalDateTime.now(clock).withNano(0).minusHours(2)
        val calls = listOf(
            Call("+15550101", "Ada Lovelace", CallLog.Calls.INCOMING_TYPE, today, 52.5200, 13.4050),
            Call("+15550202", "Alan Turing", CallLog.Calls.OUTGOING_TYPE, today.minusDays(1), 51.5072, -0.1276),
            Call("+15550303", null, CallLog.Calls.INCOMING_TYPE, today.minusDays(3), 48.8566, 2.3522),
        )
        for (call in calls) {
            val start = call.at.atZone(ZoneId.systemDefault()).toInstant().toEpochMilli()
            call.name?.let { name ->
                app.contentResolver.insert(ContactsContract.PhoneLookup.CONTENT_FILTER_URI, ContentValues().apply {
                    put(ContactsContract.PhoneLookup.NUMBER, call.number); put(ContactsContract.PhoneLookup.DISPLAY_NAME, name)
                })
            }
            app.contentResolver.insert(CallLog.Calls.CONTENT_URI, ContentValues().apply {
                put(CallLog.Calls.NUMBER, call.number); put(CallLog.Calls.CACHED_NAME, call.name)
                put(CallLog.Calls.TYPE, call.type); put(CallLog.Calls.DATE, start); put(CallLog.Calls.DURATION, 95)
            })
            val direction = if (call.type == CallLog.Calls.OUTGOING_TYPE) CallDirection.Outgoing else CallDirection.Incoming
            val recording = runBlocking {
                repository.publishRecording(CallFileNameBuilder.build(direction, call.number, call.name, call.at, "m4a"), ByteArray(4096) { (it % 13).toByte() })
            }
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, Uri.parse(recording.uri)), ShadowMediaPlayer.MediaInfo(95_000, 0))
            val fix = LocationFix(call.lat, call.lng, start + 10_000, 12f, "fused")
            val point = LocationClassifier.classify(fix, start, start + 95_000)
            CallLocationStore(app).add(CallLocation(recording.uri, start, start + 95_000, direction, call.number, call.name, point, point))
        }
        TextLogStore(app).addAll(listOf(
            IncomingText("text-1", "+15550101", "Ada Lovelace", "Running ten minutes late, see you at the station.",
                System.currentTimeMillis() - 3_600_000, simSlot = 1),
        ))
        log.log(DiagnosticCategory.Service, "Seeded: ${calls.size} calls, 1 text")
    }

    private class Call(val number: String, val name: String?, val type: Int, val at: LocalDateTime, val lat: Double, val lng: Double)

    companion object {
        val PERMISSIONS = arrayOf(
            Manifest.permission.RECORD_AUDIO, Manifest.permission.READ_PHONE_STATE, Manifest.permission.READ_CALL_LOG,
            Manifest.permission.READ_CONTACTS, Manifest.permission.POST_NOTIFICATIONS, Manifest.permission.READ_MEDIA_AUDIO,
            Manifest.permission.RECEIVE_SMS, Manifest.permission.READ_SMS, Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_BACKGROUND_LOCATION,
        )
    }
}
