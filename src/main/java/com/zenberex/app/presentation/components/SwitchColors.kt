package com.zenberex.app.presentation.components

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.SwitchColors
import androidx.compose.material3.SwitchDefaults
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import com.zenberex.app.presentation.theme.LocalAppStyle

/** Switch colours of the active style: Emerald puts a white thumb on the checked track. */
@Composable
fun appSwitchColors(): SwitchColors =
    if (LocalAppStyle.current.whiteSwitchThumb) {
        SwitchDefaults.colors(checkedThumbColor = Color.White, checkedTrackColor = MaterialTheme.colorScheme.primary)
    } else {
        SwitchDefaults.colors()
    }
