/*
 * Picks a Material 3 color scheme from the chosen ThemeMode and wraps content in MaterialTheme
 * with matching shapes and typography. CallRecorderTheme calls colorSchemeFor first, then derives
 * dark-ness from that scheme's background and exposes it, with the AppStyle, through composition
 * locals.
 */
package com.zenberex.app.presentation.theme

import android.os.Build
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.material3.ColorScheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.dynamicDarkColorScheme
import androidx.compose.material3.dynamicLightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.graphics.luminance
import androidx.compose.ui.platform.LocalContext
import com.zenberex.app.domain.settings.ThemeMode

/** True when the active theme's background is dark. */
val LocalDarkTheme = staticCompositionLocalOf { true }

/** The active [AppStyle]. */
val LocalAppStyle = staticCompositionLocalOf { AppStyle.Neon }

/** The M3 [ColorScheme] for [mode]. */
@Composable
fun colorSchemeFor(
    mode: ThemeMode,
    systemDark: Boolean = isSystemInDarkTheme(),
): ColorScheme = when (mode) {
    ThemeMode.NeonBlue -> NeonDarkColors
    ThemeMode.EmeraldDark -> EmeraldDarkColors
    ThemeMode.Light -> NeonLightColors
    // Dynamic color schemes need Android 12 (API S) or later; older devices fall back to the Neon
    // dark or light scheme.
    ThemeMode.SystemDynamic -> if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
        val context = LocalContext.current
        // systemDark only matters for SystemDynamic; fixed modes ignore it.
        if (systemDark) dynamicDarkColorScheme(context) else dynamicLightColorScheme(context)
    } else if (systemDark) NeonDarkColors else NeonLightColors
}

@Composable
fun CallRecorderTheme(
    themeMode: ThemeMode = ThemeMode.NeonBlue,
    content: @Composable () -> Unit,
) {
    val colorScheme = colorSchemeFor(themeMode)
    // Only EmeraldDark gets Emerald shapes and typography; Light and SystemDynamic use the Neon
    // ones.
    val emerald = themeMode == ThemeMode.EmeraldDark
    // Measured from the scheme rather than the mode, so wallpaper-based dynamic schemes are
    // classified correctly.
    val isDark = colorScheme.background.luminance() < 0.5f
    val style = AppStyle.of(themeMode)
    CompositionLocalProvider(
        LocalDarkTheme provides isDark,
        LocalAppStyle provides style,
    ) {
        MaterialTheme(
            colorScheme = colorScheme,
            shapes = if (emerald) EmeraldShapes else NeonShapes,
            typography = if (emerald) emeraldTypography else neonTypography,
            content = content,
        )
    }
}
