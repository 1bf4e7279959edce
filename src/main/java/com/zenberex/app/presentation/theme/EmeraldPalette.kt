package com.zenberex.app.presentation.theme

import androidx.compose.ui.graphics.Color

/**
 * Emerald palette: neutral charcoal surfaces that lighten step by step,
 * with mint and pine green accents.
 */
object EmeraldPalette {

    // Base surfaces — neutral charcoal steps
    val charcoal = Color(0xFF1E1E1E)
    /**
     * Surfaces lighten in small steps, per channel 0x1E, 0x23, 0x26, 0x2B, 0x31, 0x38, so each
     * higher tier stands out from the one below.
     */
    val surface = Color(0xFF232323)
    val cardLow = Color(0xFF262626)
    val card = Color(0xFF2B2B2B)
    val cardHigh = Color(0xFF313131)
    val cardHighest = Color(0xFF383838)

    // Accent — mint and pine greens
    val mint = Color(0xFF2ECC8F)
    val mintBright = Color(0xFF33D69F)
    val mintPale = Color(0xFF8FF0C6)
    val mintSoft = Color(0xFF7FE3BC)
    val pineFill = Color(0xFF1F4D3A)
    val pine = Color(0xFF234A3B)
    val ink = Color(0xFF04291A)           // near-black dark green

    // Text
    val text = Color(0xFFECECEC)
    val textMuted = Color(0xFFA8A8A8)

    // Outline / error
    val outline = Color(0xFF4A4A4A)
    /**
     * Dimmer than outline, one step lighter than cardHighest.
     */
    val outlineVariant = Color(0xFF3A3A3A)
    val error = Color(0xFFFF8A80)
}
