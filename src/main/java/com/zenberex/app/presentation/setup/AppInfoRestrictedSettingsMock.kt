/*
 * Draws a static illustration inside the caller's Column: a title row ending in a ringed overflow
 * icon, followed by a small menu panel placed under it. The icon ring and the panel border use the
 * same amber color, so the two elements read as linked. Because this is a ColumnScope extension,
 * it can only be called from within a Column.
 */
package com.zenberex.app.presentation.setup

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

// Mock of the system "App info" header with its overflow menu opened on "Allow restricted settings".
@Composable
internal fun ColumnScope.AppInfoRestrictedSettingsMock() {
    Row(verticalAlignment = Alignment.CenterVertically) {
        // weight(1f) claims all leftover row width, which pushes the icon to the right edge.
        Text(
            text = "App info",
            modifier = Modifier.weight(1f),
            color = Color.White,
            style = MaterialTheme.typography.labelLarge
        )
        // The clip comes before the border so the ring is circular. The 2dp padding insets the
        // 18dp icon inside the ring, making the box 22dp across.
        Box(
            modifier = Modifier
                .clip(CircleShape)
                .border(2.dp, Color(0xFFFFC857), CircleShape)
                .padding(2.dp)
        ) {
            // A null description means accessibility services do not announce the icon.
            Icon(
                imageVector = Icons.Filled.MoreVert,
                contentDescription = null,
                modifier = Modifier.size(18.dp),
                tint = Color.White
            )
        }
    }
    // align(Alignment.End) comes from the ColumnScope receiver and puts the panel under the icon.
    // The clip comes before the background so the fill gets rounded corners.
    Column(
        modifier = Modifier
            .align(Alignment.End)
            .padding(top = 6.dp)
            .clip(RoundedCornerShape(10.dp))
            .background(Color(0xFF34373C))
            .border(1.dp, Color(0xFFFFC857), RoundedCornerShape(10.dp))
            .padding(horizontal = 10.dp, vertical = 8.dp)
    ) {
        // This is the only entry in the panel.
        Text(
            text = "Allow restricted settings",
            color = Color.White,
            style = MaterialTheme.typography.labelMedium
        )
    }
}
