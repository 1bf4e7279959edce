package com.zenberex.app.presentation.theme

import com.zenberex.app.domain.settings.ThemeMode

/**
 * Which interface style is active. The recorder has two visual languages — "Neon" (glow,
 * gradient tiles, outlined digits, condensed headings) and "Emerald" (top tabs, segmented
 * filters, white switch thumbs).
 */
data class AppStyle(
    val glow: Boolean,
    val gradientTiles: Boolean,
    val outlinedDigits: Boolean,
    val topTabs: Boolean,
    val segmentedFilters: Boolean,
    val condensedHeadings: Boolean,
    val whiteSwitchThumb: Boolean,
) {
    companion object {
        /**
         * Each flag here is the inverse of the matching flag in Emerald.
         */
        val Neon = AppStyle(
            glow = true, gradientTiles = true, outlinedDigits = true,
            topTabs = false, segmentedFilters = false, condensedHeadings = true,
            whiteSwitchThumb = false,
        )
        val Emerald = AppStyle(
            glow = false, gradientTiles = false, outlinedDigits = false,
            topTabs = true, segmentedFilters = true, condensedHeadings = false,
            whiteSwitchThumb = true,
        )

        /**
         * Only ThemeMode.EmeraldDark selects Emerald; every other mode falls back to Neon, so new
         * modes render as Neon unless added to this check.
         */
        fun of(mode: ThemeMode): AppStyle =
            if (mode == ThemeMode.EmeraldDark) Emerald else Neon
    }
}
