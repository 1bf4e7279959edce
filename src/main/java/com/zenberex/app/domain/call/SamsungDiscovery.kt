package com.zenberex.app.domain.call

/**
 * Pure logic for recognising Samsung auto call-recording output. Returns which rule matched
 * so callers can report it.
 */
object SamsungDiscovery {

    enum class Match(val label: String) {
        Folder("known call folder"),
        PathContainsCall("path contains \"call\""),
        FileName("call-recording file name"),
    }

    /** One day in milliseconds; default window for "recent" folders. */
    const val DAY_MS: Long = 24L * 60 * 60 * 1000

    /**
     * Lowercase filename prefixes used for call recordings. Names are lowercased and `_`→space
     * before matching, so `Call_recording_…` and `call recording …` collapse to the same prefix.
     * Includes common localised variants.
     */
    val NAME_PREFIXES: List<String> = listOf(
        "call recording",
        "callrecording",
        "call rec",          // abbreviated variants
        "llamada",            // es
        "grabación de llamada",
        "grabacion de llamada",
        "appel",              // fr
        "enregistrement d'appel",
        "enregistrement appel",
        "anruf",              // de
        "anrufaufnahme",
        "gesprächsaufzeichnung",
        "chiamata",           // it
        "registrazione chiamata",
        "chamada",            // pt
        "gravação de chamada",
        "gravacao de chamada",
        "gesprek",            // nl
        "nagranie rozmowy",   // pl
        "połączenie",
    )

    /**
     * SQL `LIKE` prefix patterns built from the ASCII-only entries of [NAME_PREFIXES]. Each prefix
     * yields a space variant and an underscore variant; non-ASCII prefixes are skipped.
     */
    val NAME_LIKE_PATTERNS: List<String> =
        NAME_PREFIXES
            .filter { prefix -> prefix.all { it.code < 0x80 } }
            .flatMap { prefix -> listOf("$prefix%", "${prefix.replace(' ', '_')}%") }
            .distinct()

    fun isCallRecordingName(name: String): Boolean {
        if (!CallRecordingFolders.isAudioFileName(name)) return false
        // A non-audio name is rejected before any prefix check. For example,
        // "Call_Recording_0142.m4a" becomes "call recording 0142.m4a" and matches "call
        // recording".
        val n = name.lowercase().replace('_', ' ').trim()
        return NAME_PREFIXES.any { n.startsWith(it) }
    }

    /**
     * @param relativePath MediaStore RELATIVE_PATH (may be null)
     * @param data         legacy absolute path (fallback for the parent segment; may be null)
     * @param name         display filename
     * @param excludedSegments path segments that should never match (compared case-insensitively)
     */
    fun match(relativePath: String?, data: String?, name: String, excludedSegments: Set<String>): Match? {
        val rel = relativePath ?: data?.let { CallRecordingFolders.parentOf(it) }
        // Exclusion runs before any rule, so an excluded segment vetoes even a known call folder.
        // The DATA parent is checked separately below.
        if (isExcluded(relativePath, excludedSegments)) return null
        // Also consult the parent directory of the legacy DATA path.
        val dataParent = data?.let { CallRecordingFolders.parentOf(it) }
        if (isExcluded(dataParent, excludedSegments)) return null

        // Rules run from most to least specific and the first hit is returned, so the reported
        // Match names the strongest rule that applied.
        if (CallRecordingFolders.isCallRecordingFolder(relativePath)) return Match.Folder
        if (CallRecordingFolders.isCallRecordingFolder(dataParent)) return Match.Folder
        // rel falls back to the DATA parent only when relativePath is null. Any "call" substring
        // counts, so a folder such as "Recall/" also matches.
        if (rel != null && rel.lowercase().contains("call")) return Match.PathContainsCall
        if (isCallRecordingName(name)) return Match.FileName
        return null
    }

    /**
     * A null or blank path is never excluded.
     */
    private fun isExcluded(path: String?, excludedSegments: Set<String>): Boolean {
        if (path.isNullOrBlank()) return false
        // Backslashes become slashes so Windows-style paths split too. A leading or trailing slash
        // yields an empty segment.
        val segments = path.replace('\\', '/').split('/').map { it.lowercase() }
        // Both sides are lowercased, so excludedSegments may be given in any case.
        return segments.any { it in excludedSegments.map { x -> x.lowercase() } }
    }

    /**
     * Aggregate hits into the folders written within [windowMs] of [nowMillis], ordered by hit
     * count and then by newest hit, capped to [limit]. Future timestamps are excluded.
     */
    fun recentFolders(
        items: List<Pair<String, Long>>,
        nowMillis: Long,
        windowMs: Long = DAY_MS,
        limit: Int = 5,
    ): List<Pair<String, Int>> = items.asSequence()
        .filter { (_, date) -> date >= nowMillis - windowMs && date <= nowMillis }
        .groupBy({ it.first }, { it.second })
        .map { (folder, dates) -> Triple(folder, dates.size, dates.max()) }
        .sortedWith(compareByDescending<Triple<String, Int, Long>> { it.second }.thenByDescending { it.third })
        .take(limit)
        .map { it.first to it.second }
}
