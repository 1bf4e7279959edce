/*
 * Lists the app's top-level destinations, pairing each route string with a string resource for its
 * label and a filled Material icon, so routes, labels and icons come from one table.
 */
package com.zenberex.app.presentation.navigation

import androidx.annotation.StringRes
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Checklist
import androidx.compose.material.icons.filled.GraphicEq
import androidx.compose.material.icons.filled.Palette
import androidx.compose.material.icons.filled.Place
import androidx.compose.material.icons.filled.Settings
import androidx.compose.ui.graphics.vector.ImageVector
import com.zenberex.app.R

/**
 * The five top-level destinations.
 */
enum class TopLevelDestination(val route: String, @StringRes val label: Int, val icon: ImageVector) {
    /**
     * Declaration order fixes the order of entries, which any code that iterates over entries will
     * follow.
     */
    Recordings("recordings", R.string.nav_recordings, Icons.Filled.GraphicEq),
    Location("location", R.string.nav_location, Icons.Filled.Place),
    Setup("setup", R.string.nav_setup, Icons.Filled.Checklist),
    Settings("settings", R.string.nav_settings, Icons.Filled.Settings),
    Themes("themes", R.string.nav_themes, Icons.Filled.Palette),
}
