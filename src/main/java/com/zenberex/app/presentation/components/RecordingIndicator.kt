/*
 * Draws a recording badge: an error-coloured dot beside a status label, centred in a row. One
 * infinite transition drives the dot's alpha, and its scale is derived from the same value, so the
 * dot fades and shrinks together. When paused, the dot is held still and dimmed. The row carries a
 * localized content description.
 */
package com.zenberex.app.presentation.components

import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.scale
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import com.zenberex.app.R

// REC visível e com acessibilidade adequada.

@Composable
fun RecordingIndicator(
    modifier: Modifier = Modifier,
    isPaused: Boolean = false
) {
    val cd = stringResource(R.string.recording_indicator_cd)
    val infiniteTransition = rememberInfiniteTransition(label = "pulse")
    // Each 700 ms tween is played back by Reverse, so alpha goes 1 → 0.35 → 1 every 1.4 s. The
    // animation keeps running while paused, and the paused branches just ignore its value.
    val pulseAlpha by infiniteTransition.animateFloat(
        initialValue = 1f,
        targetValue = 0.35f,
        animationSpec = infiniteRepeatable(
            animation = tween(700),
            repeatMode = RepeatMode.Reverse
        ),
        label = "pulseAlpha"
    )
    val dotColor = MaterialTheme.colorScheme.error
    Row(
        modifier = modifier.semantics(mergeDescendants = false) {
            contentDescription = cd
        },
        horizontalArrangement = Arrangement.Center,
        verticalAlignment = Alignment.CenterVertically
    ) {
        Box(
            modifier = Modifier
                .size(12.dp)
                .scale(if (isPaused) 1f else 0.85f + pulseAlpha * 0.15f)
                .alpha(if (isPaused) 0.5f else pulseAlpha)
                .background(dotColor, CircleShape)
        )
        Spacer(modifier = Modifier.width(8.dp))
        Text(
            text = stringResource(R.string.status_recording_call),
            color = dotColor,
            style = MaterialTheme.typography.labelLarge
        )
    }
}
