package com.zenberex.app.presentation.theme

import androidx.compose.ui.graphics.Color

/**
 * Neon palette: deep navy surfaces with electric and sky blue accents,
 * plus near-white mist tones with cobalt and ink colors.
 */
object NeonPalette {

    // Base surfaces — deep navy steps
    val Night = Color(0xFF070B1A)
    val NightTop = Color(0xFF0C1736)
    val Navy = Color(0xFF0D1328)
    val Tile = Color(0xFF141B33)
    val TileHigh = Color(0xFF1A2347)
    val TileHighest = Color(0xFF1E2A55)

    // Accent — blues
    val Electric = Color(0xFF5AA9FF)
    val Sky = Color(0xFF7FC4FF)
    val Ice = Color(0xFFBFE0FF)
    val DeepBlue = Color(0xFF1E3A75)
    val Ink = Color(0xFF04122B)

    // Text
    val Text = Color(0xFFEAF2FF)
    val TextMuted = Color(0xFFA9B8D9)

    // Outlines
    val Outline = Color(0xFF3A4A7A)
    val OutlineVariant = Color(0xFF26325C)

    val Error = Color(0xFFFF8A8A)
    val Recording = Color(0xFFFF6B7A)

    // Mist — near-white blue tints
    val Mist = Color(0xFFF3F7FF)
    val MistTile = Color(0xFFE6EEFC)
    val MistTileHigh = Color(0xFFDCE7FA)

    // Cobalt — darker blues
    val Cobalt = Color(0xFF0B5CC2)
    val CobaltDark = Color(0xFF0A3F86)

    // Dark ink text tones
    val InkText = Color(0xFF0B1530)
    val InkMuted = Color(0xFF45557A)
}
