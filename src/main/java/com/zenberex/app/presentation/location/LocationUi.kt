/*
 * Compose building blocks that show where calls took place. A CallPoint goes through
 * LocationLabels to get its text, tone and badge, and each tone maps to one of three colors
 * through color(). LocationChip and AvatarPin both use that path. AvatarPin also reads the contact
 * name and direction from a CallLocation. Screens can read LocalCallLocations, a map keyed by call
 * id, to find the CallLocation for a given call.
 */
package com.zenberex.app.presentation.location

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.CallMade
import androidx.compose.material.icons.automirrored.filled.CallReceived
import androidx.compose.material.icons.filled.Call
import androidx.compose.material.icons.filled.LocationOff
import androidx.compose.material.icons.filled.LocationOn
import androidx.compose.material.icons.filled.MyLocation
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.compositionLocalOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.PathEffect
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.zenberex.app.domain.location.CallLocation
import com.zenberex.app.domain.location.CallPoint
import com.zenberex.app.domain.location.LocationClass
import com.zenberex.app.domain.location.LocationLabels
import com.zenberex.app.domain.location.LocationTone
import com.zenberex.app.domain.model.CallDirection

/** Call locations keyed by call id; empty map by default. */
val LocalCallLocations = compositionLocalOf<Map<String, CallLocation>> { emptyMap() }

// Tone → color.
val LocationGood = Color(0xFF22B573)
val LocationWarn = Color(0xFFF2A93B)
val LocationNone = Color(0xFF8A8F98)

/**
 * The when is exhaustive, so adding a LocationTone fails to compile until it gets a color here and
 * an icon in LocationChip.
 */
fun LocationTone.color() = when (this) {
    LocationTone.Good -> LocationGood
    LocationTone.Warn -> LocationWarn
    LocationTone.None -> LocationNone
}

/**
 * Location chip: color + icon + text, with the text taken from [LocationLabels].
 */
@Composable
fun LocationChip(point: CallPoint, modifier: Modifier = Modifier, maxLines: Int = 1) {
    // Text and tone come from the same label object, so the chip's color always matches its
    // wording.
    val label = LocationLabels.of(point)
    val tone = label.tone
    // The background is the tone color at 16% alpha. The full-strength tone is the content color,
    // so the Icon and Text inside inherit it without setting a tint or color.
    Surface(
        modifier = modifier,
        shape = RoundedCornerShape(12.dp),
        color = tone.color().copy(alpha = 0.16f),
        contentColor = tone.color(),
    ) {
        // Uses the same three tone cases as color(), so each tone has one fixed color and icon
        // pair.
        val icon: ImageVector = when (tone) {
            LocationTone.Good -> Icons.Filled.MyLocation
            LocationTone.Warn -> Icons.Filled.LocationOn
            LocationTone.None -> Icons.Filled.LocationOff
        }
        Row(
            modifier = Modifier.padding(horizontal = 8.dp, vertical = 2.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Icon so the tone isn't carried by color alone.
            Icon(icon, contentDescription = null, modifier = Modifier.size(12.dp))
            // With the default maxLines of 1, a long label is cut off with an ellipsis rather than
            // making the chip taller.
            Text(
                text = label.text,
                modifier = Modifier.padding(start = 4.dp),
                maxLines = maxLines,
                overflow = TextOverflow.Ellipsis,
                style = MaterialTheme.typography.labelSmall,
            )
        }
    }
}

/**
 * The AutoMirrored icons flip in right-to-left layouts, so the arrow keeps its meaning there.
 */
fun CallDirection.pinIcon(): ImageVector = when (this) {
    CallDirection.Incoming -> Icons.AutoMirrored.Filled.CallReceived
    CallDirection.Outgoing -> Icons.AutoMirrored.Filled.CallMade
    // No known direction: plain phone glyph.
    CallDirection.Unknown -> Icons.Filled.Call
}

/**
 * Returns null for a null, blank, or non-letter-first name, so AvatarPin falls back to the
 * direction icon. Otherwise it splits on runs of whitespace and takes the first character of at
 * most two words. For example, "  jane  park " becomes "JP", "Cher" becomes "C", and "42 Main"
 * becomes null.
 */
fun initials(name: String?): String? = name?.trim()
    ?.takeIf { it.isNotEmpty() && it.first().isLetter() }
    ?.split(Regex("\\s+"))
    ?.take(2)
    ?.joinToString("") { it.take(1).uppercase() }

/**
 * Contact avatar pin for a call point. Initials when the contact name is
 * known (e.g. "JP"), direction glyph when it isn't, and a solid vs dashed ring
 * keyed to the point's classification.
 */
@Composable
fun AvatarPin(
    location: CallLocation,
    point: CallPoint,
    modifier: Modifier = Modifier,
    size: Dp = 44.dp,
    showBadge: Boolean = true,
) {
    // Only DURING_CALL gets the green ring and primary-container fill. Every other classification
    // gets the grey dashed ring.
    val duringCall = point.classification == LocationClass.DURING_CALL
    val ring = if (duringCall) LocationGood else LocationNone
    val scheme = MaterialTheme.colorScheme
    Column(modifier, horizontalAlignment = Alignment.CenterHorizontally) {
        // The disc is 6dp smaller than this box, which leaves a 3dp margin for the ring drawn by
        // the Canvas. At the default 44dp, the disc is 38dp across.
        Box(Modifier.size(size), contentAlignment = Alignment.Center) {
            // Filled avatar disc.
            Box(
                Modifier
                    .size(size - 6.dp)
                    .clip(CircleShape)
                    .background(if (duringCall) scheme.primaryContainer else scheme.surface.copy(alpha = 0.85f)),
                contentAlignment = Alignment.Center,
            ) {
                // A usable contact name always wins over the direction glyph.
                val initials = initials(location.contactName)
                if (initials != null) {
                    Text(
                        initials,
                        color = if (duringCall) scheme.onPrimaryContainer else scheme.onSurfaceVariant,
                        style = MaterialTheme.typography.labelLarge,
                        fontWeight = FontWeight.Bold,
                    )
                } else {
                    // The glyph scales with the pin. At 44dp it is about 18.3dp.
                    Icon(
                        location.direction.pinIcon(),
                        contentDescription = null,
                        tint = if (duringCall) scheme.onPrimaryContainer else scheme.onSurfaceVariant,
                        modifier = Modifier.size(size / 2.4f),
                    )
                }
            }
            // Pin ring — solid during the call, dashed otherwise.
            Canvas(Modifier.fillMaxSize()) {
                // The radius is pulled in by half the stroke so the whole stroke stays inside the
                // box. At 44dp, the centerline sits at 20.5dp and the stroke covers 19–22dp, which
                // meets the disc edge.
                val stroke = 3.dp.toPx()
                val radius = this.size.minDimension / 2 - stroke / 2
                // The dash intervals, 8 on and 6 off, are raw pixels, so the dashes look shorter
                // on denser screens.
                val pathEffect = if (duringCall) null else PathEffect.dashPathEffect(floatArrayOf(8f, 6f))
                drawCircle(
                    color = ring,
                    radius = radius,
                    style = if (pathEffect == null) Stroke(width = stroke)
                    else Stroke(width = stroke, pathEffect = pathEffect),
                )
            }
        }
        // Badge under the pin, when the point has one.
        val badge = LocationLabels.badge(point)
        // The badge needs both the caller's showBadge flag and a non-null badge from
        // LocationLabels.
        if (showBadge && badge != null) PinLabel(badge)
    }
}

/** The small grey label under a map pin. */
@Composable
internal fun PinLabel(text: String) {
    // The background is applied between two paddings. The 2dp top padding is a gap above the grey
    // box, and the inner padding is space inside it.
    Text(
        text,
        color = Color.White,
        style = MaterialTheme.typography.labelSmall,
        modifier = Modifier
            .padding(top = 2.dp)
            .background(LocationNone, RoundedCornerShape(6.dp))
            .padding(horizontal = 6.dp, vertical = 1.dp),
        maxLines = 1,
    )
}

/**
 * Tinted accuracy disc of the given [radius] with a thin circular border;
 * green when [live], grey otherwise.
 */
@Composable
fun AccuracyRing(radius: Dp, live: Boolean, modifier: Modifier = Modifier) {
    // The radius is doubled to get the box size, so a 30dp radius gives a 60dp disc. The fill uses
    // 15% alpha and the border 60%, so the border stays visible over a map.
    val color = if (live) LocationGood else LocationNone
    Box(
        modifier
            .size(radius * 2)
            .clip(CircleShape)
            .background(color.copy(alpha = 0.15f))
            .border(1.dp, color.copy(alpha = 0.6f), CircleShape),
    )
}
