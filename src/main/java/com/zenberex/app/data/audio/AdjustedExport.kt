/*
 * Derives the output name, asks the exporter's repository for a destination, transcodes the source
 * URI into that destination's file descriptor with the adjustment, then publishes, logging the
 * outcome to diagnostics.
 */
package com.zenberex.app.data.audio

import android.net.Uri
import com.zenberex.app.data.diagnostics.DiagnosticCategory
import com.zenberex.app.domain.audio.AudioAdjustment
import com.zenberex.app.domain.model.Recording

/**
 * One "export with adjustments" pass: transcodes the recording into a new
 * destination and publishes it, discarding the destination when that fails.
 */
internal class AdjustedExport(
    private val recording: Recording,
    private val exporter: MediaCodecAudioExporter,
    private val adjustment: AudioAdjustment,
) {
    suspend fun export(): Result<Recording> {
        // Drops only the last extension: "a.b.wav" becomes "a.b (adjusted).m4a", and a name
        // without a dot is kept whole.
        val name = recording.name.substringBeforeLast('.') + " (adjusted).m4a"
        // A creation failure returns early with no discard, since no destination exists yet.
        val destination = try {
            exporter.repository.createDestination(name)
        } catch (e: Exception) {
            return Result.failure(e)
        }
        return try {
            val report = exporter.transcode(
                Uri.parse(recording.uri),
                destination.fileDescriptor(),
                adjustment,
            )
            exporter.diagnostics.log(DiagnosticCategory.Recorder, "Exported \"$name\": $report")
            // Publish's Result is returned as is; only a thrown exception reaches the discard
            // below.
            exporter.repository.publish(destination, name)
        } catch (e: Exception) {
            exporter.diagnostics.log(
                DiagnosticCategory.Recorder,
                "Export failed: ${e.javaClass.simpleName}: ${e.message}",
            )
            exporter.repository.discard(destination)
            Result.failure(e)
        }
    }
}
