package com.zenberex.app.presentation.theme

import androidx.compose.ui.graphics.Color

/**
 * Neon palette: deep navy surfaces with electric and sky blue accents,
 * plus near-white mist tones with cobalt and ink colors.
 */
object NeonPalette {

    // Base surfaces — deep navy steps
    val night = Color(0xFF070B1A)
    /**
     * nightTop is lighter than night; navy then lightens through tile, tileHigh and tileHighest.
     */
    val nightTop = Color(0xFF0C1736)
    val navy = Color(0xFF0D1328)
    val tile = Color(0xFF141B33)
    val tileHigh = Color(0xFF1A2347)
    val tileHighest = Color(0xFF1E2A55)

    // Accent — blues
    val electric = Color(0xFF5AA9FF)
    val sky = Color(0xFF7FC4FF)
    val ice = Color(0xFFBFE0FF)
    val deepBlue = Color(0xFF1E3A75)
    val ink = Color(0xFF04122B)

    // Text
    val text = Color(0xFFEAF2FF)
    val textMuted = Color(0xFFA9B8D9)

    // Outlines
    val outline = Color(0xFF3A4A7A)
    val outlineVariant = Color(0xFF26325C)

    val error = Color(0xFFFF8A8A)
    /**
     * A separate red from error, a touch more saturated.
     */
    val recording = Color(0xFFFF6B7A)

    // Mist — near-white blue tints
    val mist = Color(0xFFF3F7FF)
    /**
     * Mist tones run from lightest to darkest, the reverse of the navy steps above.
     */
    val mistTile = Color(0xFFE6EEFC)
    val mistTileHigh = Color(0xFFDCE7FA)

    // Cobalt — darker blues
    val cobalt = Color(0xFF0B5CC2)
    val cobaltDark = Color(0xFF0A3F86)

    // Dark ink text tones
    val inkText = Color(0xFF0B1530)
    val inkMuted = Color(0xFF45557A)
}
