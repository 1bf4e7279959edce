package com.zenberex.app.presentation.theme

import androidx.compose.ui.graphics.Color

/**
 * Emerald palette: neutral charcoal surfaces that lighten step by step,
 * with mint and pine green accents.
 */
object EmeraldPalette {

    // Base surfaces — neutral charcoal steps
    val Charcoal = Color(0xFF1E1E1E)
    val Surface = Color(0xFF232323)
    val CardLow = Color(0xFF262626)
    val Card = Color(0xFF2B2B2B)
    val CardHigh = Color(0xFF313131)
    val CardHighest = Color(0xFF383838)

    // Accent — mint and pine greens
    val Mint = Color(0xFF2ECC8F)
    val MintBright = Color(0xFF33D69F)
    val MintPale = Color(0xFF8FF0C6)
    val MintSoft = Color(0xFF7FE3BC)
    val PineFill = Color(0xFF1F4D3A)
    val Pine = Color(0xFF234A3B)
    val Ink = Color(0xFF04291A)           // near-black dark green

    // Text
    val Text = Color(0xFFECECEC)
    val TextMuted = Color(0xFFA8A8A8)

    // Outline / error
    val Outline = Color(0xFF4A4A4A)
    val OutlineVariant = Color(0xFF3A3A3A)
    val Error = Color(0xFFFF8A80)
}
