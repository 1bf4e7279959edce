/*
 * Rebuilds the recordings list from the app's own recordings plus Samsung recordings, then
 * enriches and returns it. Each source loads in its own try block. If one source fails, its
 * entries from the current recordings value are kept, and the other source is unaffected. When
 * scan is true, the stored Samsung summary is cleared and a media scan is requested before
 * querying.
 */
package com.zenberex.app.data.repository

import android.os.Build
import android.util.Log

import com.zenberex.app.data.diagnostics.DiagnosticCategory
import com.zenberex.app.domain.model.Recording
import com.zenberex.app.domain.model.RecordingSource
import com.zenberex.app.domain.model.SamsungScanInfo

internal suspend fun MediaStoreRecordingsRepository.refreshRecordingsList(scan: Boolean): List<Recording> {
        if (scan) {
            // Start the Samsung summary fresh for this scan.
            lastSamsungSummary = null
            // A failing scan request is swallowed so loading still proceeds.
            runCatching { requestMediaScan() }
        }
        val appRecordings = try {
            // Orphan recovery shares this try block, so if it throws, the app list falls back to
            // the current entries.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) recoverOrphanedRecordings()
            // API 29 and later query MediaStore, and older versions read files instead.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) queryAppMediaStore() else queryAppFiles()
        } catch (error: Exception) {
            Log.e("RecordingsRepository", "Failed to load app recordings", error)
            diagnostics.log(DiagnosticCategory.Recorder, "Loading app recordings failed: ${error.message}")
            recordings.value.filter { it.source == RecordingSource.App }
        }

        val samsungRecordings = try {
            if (canReadSharedAudio()) {
                querySamsung()
            } else {
                logSamsungOnChange("Samsung scan skipped: audio read permission not granted")
                // Records that a scan took place but permission was missing.
                _samsungScan.value = SamsungScanInfo(
                    scanned = true,
                    permissionGranted = false,
                    rootModeEnabled = false,
                )
                // With a linked folder, read it even without the audio read permission.
                settings.settings.value.samsungFolderUri
                    ?.let { queryChosenFolder(it).recordings }.orEmpty()
            }
        } catch (error: Exception) {
            Log.e("RecordingsRepository", "Failed to load Samsung recordings", error)
            diagnostics.log(
                DiagnosticCategory.Samsung,
                "Samsung scan failed: ${error::class.java.simpleName}: ${error.message}",
            )
            recordings.value.filter { it.source == RecordingSource.Samsung }
        }

        val combined = appRecordings + samsungRecordings
        // If enrichment throws, the raw combined list is returned, sorted by call start time with
        // the newest first.
        return try {
            combined.enrich()
        } catch (error: Exception) {
            Log.e("RecordingsRepository", "Enrichment failed; showing raw list", error)
            combined.sortedByDescending { recording -> recording.callStartedAtMillis }
        }
    }
