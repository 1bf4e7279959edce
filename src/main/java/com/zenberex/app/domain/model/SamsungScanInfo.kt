package com.zenberex.app.domain.model

/** What the last scan for Samsung call recordings found, for diagnostics. */
data class SamsungScanInfo(
    val scanned: Boolean = false,
    val permissionGranted: Boolean = false,
    val rootModeEnabled: Boolean = false,
    val totalFound: Int = 0,
    /** Hits per matching rule (its label). */
    val foundByMatch: Map<String, Int> = emptyMap(),
    /** Folders that received audio recently, with their hit counts. */
    val recentFolders: List<Pair<String, Int>> = emptyList(),
    val chosenFolder: String? = null,
    val chosenFolderError: String? = null,
)
