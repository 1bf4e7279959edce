package com.zenberex.app.domain.call

/** Folders in which phones (Samsung first) keep their call recordings, and audio file names. */
object CallRecordingFolders {
    /** Known call-recording folders, relative to the storage root, lowercase. */
    private val FOLDERS = listOf(
        "recordings/call",
        "call",
        "sounds/callrecord",
        "music/recordings/call recordings",
        "recordings/call recordings",
        "record/call",
        "callrecord",
    )

    fun isAudioFileName(name: String): Boolean =
        name.substringAfterLast('.', "").lowercase() in CallFileNameParser.KNOWN_EXTENSIONS

    /** The folder part of a file path, or null when it has none. */
    fun parentOf(path: String): String? =
        path.replace('\\', '/').substringBeforeLast('/', "").takeIf { it.isNotEmpty() }

    /** True when [path] (a relative path or an absolute folder) is one of the known folders. */
    fun isCallRecordingFolder(path: String?): Boolean {
        val p = path?.replace('\\', '/')?.trim('/')?.lowercase() ?: return false
        return FOLDERS.any { p == it || p.endsWith("/$it") }
    }
}
