package com.zenberex.app.domain.audio

/**
 * Static curve of the automatic leveler: the gain that brings a short-term RMS level toward
 * [targetDb], limited to +[maxBoostDb] / −[maxCutDb]. Levels below [gateDb] (silence, line
 * noise) get no boost, so pauses are not pumped up.
 */
class LevelerCurve(
    val targetDb: Float,
    val maxBoostDb: Float,
    val maxCutDb: Float,
    val gateDb: Float,
) {
    fun gainDb(levelDb: Float): Float {
        if (levelDb < gateDb) return 0f
        return (targetDb - levelDb).coerceIn(-maxCutDb, maxBoostDb)
    }
}
