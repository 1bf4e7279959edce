/*
 * Keeps one DetectionReport in both the observable state holder and its own preferences file. The
 * init block reads the saved report into the holder at construction, so observers see values from
 * earlier runs. update() applies a transform to the holder's current report and saves whatever it
 * produced; recorderStart() is that same path for one field.
 */
package com.zenberex.app.data.call

import android.content.Context
import com.zenberex.app.data.service.CallRecordingStateHolder
import com.zenberex.app.domain.call.DetectionSource
import com.zenberex.app.domain.call.StartContext
import com.zenberex.app.domain.model.DetectionReport
import com.zenberex.app.domain.model.RecorderStartReport
import com.zenberex.app.domain.model.StartOutcome
import dagger.hilt.android.qualifiers.ApplicationContext
import javax.inject.Inject
import javax.inject.Singleton

/**
 * Persists detection + recorder-start outcomes and mirrors them into the observable
 * [CallRecordingStateHolder].
 */
@Singleton
class DetectionReportStore @Inject constructor(
    @ApplicationContext context: Context,
    private val stateHolder: CallRecordingStateHolder,
) {
    /**
     * A separate preferences file from CallDetector's, so the two stores never share keys.
     */
    private val prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    init {
        // Restore the last persisted report.
        val loaded = load()
        // Replaces whatever detection value the holder had before this store was created.
        stateHolder.update { it.copy(detection = loaded) }
    }

    fun update(transform: (DetectionReport) -> DetectionReport) {
        // Overwritten by the transform's result inside the holder's lambda, so the report saved is
        // the same one that was published.
        var updated = DetectionReport()
        stateHolder.update { current ->
            updated = transform(current.detection)
            current.copy(detection = updated)
        }
        save(updated)
    }

    fun recorderStart(report: RecorderStartReport) = update { it.copy(lastRecorderStart = report) }

    /**
     * Missing keys load as null sources and zero times and counts; lastRecorderStart is rebuilt
     * only when both the context and outcome names match known entries, otherwise it is null.
     */
    private fun load(): DetectionReport {
        return DetectionReport(
            lastStartSource = source(prefs.getString(K_START_SRC, null)),
            lastStartAtMillis = prefs.getLong(K_START_AT, 0L),
            lastEndSource = source(prefs.getString(K_END_SRC, null)),
            lastEndAtMillis = prefs.getLong(K_END_AT, 0L),
            duplicatesSuppressed = prefs.getInt(K_DUPES, 0),
            sourcesSeen = (prefs.getStringSet(K_SEEN, emptySet()) ?: emptySet()).mapNotNull { source(it) }.toSet(),
            lastRecorderStart = StartContext.entries.find { it.name == prefs.getString(K_REC_CTX, null) }?.let { ctx ->
                StartOutcome.entries.find { it.name == prefs.getString(K_REC_OUTCOME, null) }?.let { outcome ->
                    RecorderStartReport(prefs.getLong(K_REC_AT, 0L), ctx, outcome, prefs.getString(K_REC_DETAIL, null))
                }
            },
        )
    }

    /**
     * A null name removes its key, which load() reads back as null; rec_at is written as 0 when
     * there is no recorder start.
     */
    private fun save(r: DetectionReport) {
        prefs.edit()
            .putString(K_START_SRC, r.lastStartSource?.name).putLong(K_START_AT, r.lastStartAtMillis)
            .putString(K_END_SRC, r.lastEndSource?.name).putLong(K_END_AT, r.lastEndAtMillis)
            .putInt(K_DUPES, r.duplicatesSuppressed)
            .putStringSet(K_SEEN, r.sourcesSeen.map { it.name }.toSet())
            .putString(K_REC_CTX, r.lastRecorderStart?.context?.name)
            .putString(K_REC_OUTCOME, r.lastRecorderStart?.outcome?.name)
            .putLong(K_REC_AT, r.lastRecorderStart?.atMillis ?: 0L)
            .putString(K_REC_DETAIL, r.lastRecorderStart?.detail)
            .apply()
    }

    /**
     * Null or unrecognised names map to null, so stale entries are dropped rather than failing.
     */
    private fun source(raw: String?): DetectionSource? = DetectionSource.entries.find { it.name == raw }

    private companion object {
        const val PREFS = "detection_report"
        const val K_START_SRC = "start_src"; const val K_START_AT = "start_at"
        const val K_END_SRC = "end_src"; const val K_END_AT = "end_at"
        const val K_DUPES = "dupes"; const val K_SEEN = "seen"
        const val K_REC_CTX = "rec_ctx"; const val K_REC_OUTCOME = "rec_outcome"
        const val K_REC_AT = "rec_at"; const val K_REC_DETAIL = "rec_detail"
    }
}
