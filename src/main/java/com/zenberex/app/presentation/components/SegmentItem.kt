/*
 * Value holder pairing a label with an optional icon, where null means none.
 */
package com.zenberex.app.presentation.components

import androidx.compose.ui.graphics.vector.ImageVector

data class SegmentItem(
    val label: String,
    val icon: ImageVector? = null
)
