package com.zenberex.app.presentation.settings

import androidx.compose.material3.ListItemColors
import androidx.compose.material3.ListItemDefaults
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

/** List-item colours for rows drawn on a tile: no container of their own. */
@Composable
fun clearListItemColors(): ListItemColors = ListItemDefaults.colors(containerColor = Color.Transparent)
