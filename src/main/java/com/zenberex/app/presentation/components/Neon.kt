package com.zenberex.app.presentation.components

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.FilledIconButton
import androidx.compose.material3.FilterChip
import androidx.compose.material3.FilterChipDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButtonDefaults
import androidx.compose.material3.LocalContentColor
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.drawscope.withTransform
import androidx.compose.ui.graphics.lerp
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.zenberex.app.presentation.theme.LocalAppStyle
import com.zenberex.app.presentation.theme.LocalDarkTheme

/*
 * "Neon Noir" presentation primitives, driven by the current AppStyle.
 *
 * - Neon: gradient canvas + stroked (outlined) display numerals + glow.
 * - Graphite: flat `surfaceContainer` canvas + solid primary numerals + flat 1dp border.
 */

/**
 * Background canvas. Neon: a vertical `background` → primary-tinted gradient with a soft primary halo.
 * Graphite: a flat `background` fill. Theme-derived so it follows the palette and both brightnesses.
 */
@Composable
fun GradientBackground(
    modifier: Modifier = Modifier,
    content: @Composable BoxScope.() -> Unit,
) {
    val scheme = MaterialTheme.colorScheme
    val appStyle = LocalAppStyle.current
    // Graphite returns early, so none of the gradient or halo values are computed.
    if (!appStyle.glow) {
        // Graphite: flat canvas. The vertical gradient + corner halo are retired.
        Box(modifier = modifier.fillMaxSize().background(scheme.background)) {
            CompositionLocalProvider(LocalContentColor provides scheme.onBackground) { content() }
        }
        return
    }
    val dark = LocalDarkTheme.current
    // Dark themes pull the top 10% toward primary and light themes 6%.
    val topTint = lerp(scheme.background, scheme.primary, if (dark) 0.10f else 0.06f)
    val halo = scheme.primary.copy(alpha = if (dark) 0.16f else 0.10f)
    // Three equally spaced stops keep the tint in the top half only. It fades from topTint at 0 to
    // background at 0.5 and stays there.
    val bg = Brush.verticalGradient(listOf(topTint, scheme.background, scheme.background))
    Box(
        modifier = modifier
            .fillMaxSize()
            .background(bg)
            .drawBehind {
                // The halo sits at 85% of the width on the top edge, and its radius is 0.9 of the
                // width. On a 1000px-wide canvas, it is centred at (850, 0) with radius 900,
                // reaching x = -50 and y = 900. Disc radius equals gradient radius, so it fades
                // out exactly at its rim with no hard edge.
                val w = size.width
                // The corner halo bursts from the top-right corner, not a center pool.
                drawCircle(
                    brush = Brush.radialGradient(
                        colors = listOf(halo, Color.Transparent),
                        center = Offset(w * 0.85f, 0f),
                        radius = w * 0.9f,
                    ),
                    radius = w * 0.9f,
                    center = Offset(w * 0.85f, 0f),
                )
            },
        contentAlignment = Alignment.TopStart,
    ) {
        CompositionLocalProvider(LocalContentColor provides scheme.onBackground) { content() }
    }
}

/**
 * Grid tile. Graphite: a flat `surfaceContainer` tile with a quiet 1dp `outlineVariant` border.
 * When `highlighted`, the base is primary-tinted and the border keeps the primary accent. Neon: a
 * vertical `surfaceContainerHighest` → `surfaceContainer` gradient, a primary radial bloom, and an
 * accent-stroke edge. When `onClick` is set the whole tile is a large touch target; `content` draws
 * on top and content color resolves to `onSurface`.
 */
@Composable
fun NeonTile(
    modifier: Modifier = Modifier,
    shape: Shape = MaterialTheme.shapes.large,
    highlighted: Boolean = false,
    onClick: (() -> Unit)? = null,
    contentPadding: Dp = 16.dp,
    onLongClick: (() -> Unit)? = null,
    content: @Composable ColumnScope.() -> Unit,
) {
    val scheme = MaterialTheme.colorScheme
    val appStyle = LocalAppStyle.current
    // Tiles key off gradientTiles, while GradientBackground keys off glow. The two flags are read
    // independently.
    if (!appStyle.gradientTiles) {
        // Graphite: flat fill + quiet 1dp hairline; primary only when highlighted/selected.
        Column(
            modifier = modifier
                .clip(shape)
                .background(
                    if (highlighted) lerp(scheme.surfaceContainer, scheme.primary, 0.08f)
                    else scheme.surfaceContainer,
                )
                .border(
                    if (highlighted) 1.5.dp else 1.dp,
                    if (highlighted) scheme.primary else scheme.outlineVariant,
                    shape,
                )
                .tileClick(onClick, onLongClick)
                .padding(contentPadding),
        ) { CompositionLocalProvider(LocalContentColor provides scheme.onSurface) { content() } }
        return
    }
    val dark = LocalDarkTheme.current
    val top = scheme.surfaceContainerHighest
    val bot = scheme.surfaceContainer
    // Highlighting tints only the top stop, 14% of the way toward primary. The bottom stays
    // surfaceContainer.
    val fill = if (highlighted) lerp(top, scheme.primary, 0.14f) else top
    val base = Brush.verticalGradient(listOf(fill, bot))
    // The alpha ladder is highlighted 0.22, otherwise 0.10 in dark and 0.06 in light. Highlight
    // wins regardless of brightness.
    val bloomColor = scheme.primary.copy(alpha = if (highlighted) 0.22f else if (dark) 0.10f else 0.06f)
    val borderBrush = Brush.verticalGradient(
        listOf(
            scheme.primary.copy(alpha = if (highlighted) 0.75f else if (dark) 0.30f else 0.25f),
            scheme.primary.copy(alpha = 0.06f),
        ),
    )
    // Order matters. clip comes first so the fill, bloom and ripple follow the shape. The border
    // is drawn over the bloom. tileClick sits before padding, so the padded area is also
    // touchable.
    Column(
        modifier = modifier
            .clip(shape)
            .background(base)
            .drawBehind {
                // The bloom is centred on the top-left corner with a radius of 0.8 of the longer
                // side. A 200x100 tile gets a 160px radius that fades to transparent at the disc's
                // edge.
                drawCircle(
                    brush = Brush.radialGradient(
                        colors = listOf(bloomColor, Color.Transparent),
                        center = Offset.Zero,
                        radius = size.maxDimension * 0.8f,
                    ),
                    radius = size.maxDimension * 0.8f,
                    center = Offset.Zero,
                )
            }
            .border(1.dp, borderBrush, shape)
            .tileClick(onClick, onLongClick)
            .padding(contentPadding),
    ) {
        CompositionLocalProvider(LocalContentColor provides scheme.onSurface) { content() }
    }
}

/**
 * Transparent display numerals. Neon: draws `text` as a stroked (outlined) glyph in [color]. Graphite:
 * draws the same text as a solid fill in primary (color is ignored).
 */
@Composable
fun OutlinedNumber(
    text: String,
    modifier: Modifier = Modifier,
    style: TextStyle = MaterialTheme.typography.displayMedium,
    color: Color = MaterialTheme.colorScheme.secondary,
    strokeWidth: Dp = 2.dp,
    label: String? = null,
) {
    val density = LocalDensity.current
    // Stroke width is converted to pixels for Stroke. For example, 2dp at density 3 is 6px.
    val stroke = with(density) { strokeWidth.toPx() }
    val appStyle = LocalAppStyle.current
    val outlined = appStyle.outlinedDigits
    // When a label is given, expose the data as a spoken label that reads "Label: text"
    // instead of the glyphs alone; otherwise the modifier is used unchanged.
    val semanticModifier =
        if (label != null) modifier.semantics(mergeDescendants = false) { contentDescription = "$label: $text" }
        else modifier
    // The numerals are kept to a single line.
    Text(
        text = text,
        modifier = semanticModifier,
        color = if (outlined) color else MaterialTheme.colorScheme.primary,
        maxLines = 1,
        style = if (outlined) style.copy(drawStyle = Stroke(width = stroke, join = StrokeJoin.Round)) else style,
    )
}

/**
 * Circular progress ring. Draws a faint full-circle track in `trackColor` and, on top, a round-capped
 * sweep-gradient arc (cycling `colors`, wrapping back to the first colour for a seamless join) starting
 * from 12 o'clock. The caller's `content` sits centred.
 */
@Composable
fun ProgressRing(
    progress: Float,
    modifier: Modifier = Modifier,
    thickness: Dp = 10.dp,
    trackColor: Color = MaterialTheme.colorScheme.primary.copy(alpha = 0.16f),
    colors: List<Color> = listOf(
        MaterialTheme.colorScheme.primary,
        MaterialTheme.colorScheme.secondary,
        MaterialTheme.colorScheme.tertiary,
    ),
    content: @Composable BoxScope.() -> Unit = {},
) {
    Box(modifier = modifier, contentAlignment = Alignment.Center) {
        Canvas(modifier = Modifier.fillMaxSize()) {
            // Thickness is converted in the draw scope, so the stroke follows density. For
            // example, 10dp at density 2.5 is 25px.
            val stroke = thickness.toPx()
            val inset = stroke / 2f
            // The arc box is inset by half the stroke on every side so the stroke, which is
            // centred on the arc path, stays inside the canvas. With a 100px canvas and a 10px
            // stroke, the inset is 5, the arc box is 90x90, and the painted band spans 0..100.
            val arcSize = Size(size.width - stroke, size.height - stroke)
            drawArc(
                color = trackColor,
                startAngle = 0f,
                sweepAngle = 360f,
                useCenter = false,
                topLeft = Offset(inset, inset),
                size = arcSize,
                style = Stroke(width = stroke),
            )
            // Out-of-range progress is clamped: 1.3 becomes 360° and -0.2 becomes 0°. A NaN
            // progress passes through coerceIn unchanged.
            val sweep = 360f * progress.coerceIn(0f, 1f)
            // Zero progress (and NaN, which fails this comparison) draws only the track with no
            // progress arc at all.
            if (sweep > 0f) {
                // drawArc measures 0° from 3 o'clock. Rotating the whole canvas by -90° about the
                // centre moves the start to 12 o'clock and turns the sweep gradient with it, so
                // the gradient's first colour sits at the arc's start.
                withTransform({ rotate(degrees = -90f, pivot = center) }) {
                    // The colour list is closed with its first entry so the gradient ends where it
                    // began at 360° and a full ring has no seam. The list must not be empty, since
                    // first() is evaluated whenever some progress is drawn.
                    drawArc(
                        brush = Brush.sweepGradient(colors + colors.first()),
                        startAngle = 0f,
                        sweepAngle = sweep,
                        useCenter = false,
                        topLeft = Offset(inset, inset),
                        size = arcSize,
                        style = Stroke(width = stroke, cap = StrokeCap.Round),
                    )
                }
            }
        }
        content()
    }
}

/**
 * High-contrast circular action button.
 *  - [filled]`= true`  → primary-filled (headline actions e.g. REC): `primary` fill + `onPrimary` icon.
 *  - [filled]`= false` → secondary action: Graphite = flat `surfaceContainerHighest` circle + a primary
 *    icon; neon = `primaryContainer` circle + an `onPrimaryContainer` icon.
 */
@Composable
fun CircleIconButton(
    icon: ImageVector,
    contentDescription: String?,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    size: Dp = 48.dp,
    iconSize: Dp = size * 0.5f,
    filled: Boolean = true,
    enabled: Boolean = true,
) {
    val scheme = MaterialTheme.colorScheme
    // filled takes priority, so a filled button is primary in both styles.
    val colors = if (filled) {
        IconButtonDefaults.filledIconButtonColors(
            containerColor = scheme.primary,
            contentColor = scheme.onPrimary,
        )
    } else if (!LocalAppStyle.current.gradientTiles) {
        // Graphite: a neutral surface-lifted circle with a primary icon, quieter than a filled puck.
        IconButtonDefaults.filledIconButtonColors(
            containerColor = scheme.surfaceContainerHighest,
            contentColor = scheme.primary,
        )
    } else {
        IconButtonDefaults.filledIconButtonColors(
            containerColor = scheme.primaryContainer,
            contentColor = scheme.onPrimaryContainer,
        )
    }
    FilledIconButton(
        onClick = onClick,
        modifier = modifier.size(size),
        enabled = enabled,
        shape = CircleShape,
        colors = colors,
    ) {
        // The icon defaults to half the button size: 48dp gives 24dp.
        Icon(imageVector = icon, contentDescription = contentDescription, modifier = Modifier.size(iconSize))
    }
}

/**
 * Circular icon badge that carries a row's identity colour. Neon: a strong badge is a vivid diagonal
 * secondary→primary gradient; a quiet badge is a `primaryContainer` gradient fading to 70% alpha.
 * Graphite: the strong variant is a solid `primary` disc; the quiet variant is a single neutral
 * `surfaceContainerHighest` disc with a primary icon.
 */
@Composable
fun IconBadge(
    icon: ImageVector,
    contentDescription: String?,
    modifier: Modifier = Modifier,
    size: Dp = 44.dp,
    strong: Boolean = false,
) {
    val scheme = MaterialTheme.colorScheme
    Box(
        modifier = modifier
            .size(size)
            .clip(CircleShape)
            .background(
                // The strong badge carries a row's identity colour: Graphite solid primary; Neon a
                // vivid secondary→primary gradient. The quiet badge is a toned disc.
                if (!LocalAppStyle.current.gradientTiles) SolidColor(if (strong) scheme.primary else scheme.surfaceContainerHighest)
                else if (strong) Brush.linearGradient(listOf(scheme.secondary, scheme.primary))
                else Brush.linearGradient(
                    listOf(
                        scheme.primaryContainer,
                        scheme.primaryContainer.copy(alpha = 0.7f),
                    ),
                ),
            ),
        contentAlignment = Alignment.Center,
    ) {
        val appStyle = LocalAppStyle.current
        // Strong badge: onPrimary in both styles. Quiet: Graphite draws a primary glyph on the
        // neutral disc; neon keeps a high-contrast onPrimaryContainer.
        Icon(
            imageVector = icon,
            contentDescription = contentDescription,
            modifier = Modifier.size(size * 0.5f),
            tint = when {
                // strong is tested first, so a strong badge uses onPrimary in both styles.
                strong -> scheme.onPrimary
                !appStyle.gradientTiles -> scheme.primary
                else -> scheme.onPrimaryContainer
            },
        )
    }
}

/**
 * Filter chip with the leading / selected colours wired for both themes. The colour scheme is constant;
 * [selected] drives fill and outline themselves.
 */
@Composable
fun PillChip(
    selected: Boolean,
    onClick: () -> Unit,
    label: String,
    modifier: Modifier = Modifier,
    leadingIcon: ImageVector? = null,
) {
    val scheme = MaterialTheme.colorScheme
    FilterChip(
        selected = selected,
        onClick = onClick,
        label = { Text(label) },
        modifier = modifier,
        leadingIcon = leadingIcon?.let {
            { Icon(imageVector = it, contentDescription = null, modifier = Modifier.size(FilterChipDefaults.IconSize)) }
        },
        shape = CircleShape,
        colors = FilterChipDefaults.filterChipColors(
            containerColor = scheme.surfaceContainerHigh,
            labelColor = scheme.onSurface,
            iconColor = scheme.secondary,
            selectedContainerColor = scheme.primary,
            selectedLabelColor = scheme.onPrimary,
            selectedLeadingIconColor = scheme.onPrimary,
        ),
        border = FilterChipDefaults.filterChipBorder(
            enabled = true,
            selected = selected,
            borderColor = scheme.outlineVariant,
            selectedBorderColor = Color.Transparent,
        ),
    )
}

/**
 * A section caption rendered as a small uppercase label to mark the start of a content group.
 * Graphite renders it in `primary`; neon renders it in `secondary`.
 */
@Composable
fun SectionCaption(
    text: String,
    modifier: Modifier = Modifier,
) {
    Text(
        text = text.uppercase(),
        modifier = modifier.padding(start = 8.dp, top = 8.dp, bottom = 4.dp),
        style = MaterialTheme.typography.labelSmall,
        color = if (LocalAppStyle.current.gradientTiles) MaterialTheme.colorScheme.secondary
        else MaterialTheme.colorScheme.primary,
    )
}

/**
 * Big outlined value (in [OutlinedNumber]) with an uppercase caption beneath.
 */
@Composable
fun StatBlock(
    value: String,
    caption: String,
    modifier: Modifier = Modifier,
) {
    Column(
        modifier = modifier,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        OutlinedNumber(
            text = value,
            style = if (LocalAppStyle.current.outlinedDigits) MaterialTheme.typography.displayMedium
            else MaterialTheme.typography.displaySmall,
            label = caption,
        )
        Text(
            text = caption.uppercase(),
            style = MaterialTheme.typography.labelSmall,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
        )
    }
}

/** Clicks only when at least one handler is provided, keeping non-interactive tiles pointer-free. */
@OptIn(ExperimentalFoundationApi::class)
private fun Modifier.tileClick(onClick: (() -> Unit)?, onLongClick: (() -> Unit)?): Modifier = when {
    // With no handler, no clickable modifier is added, so a display-only tile gets no ripple or
    // click semantics.
    onClick == null && onLongClick == null -> this
    // The first branch ruled out both being null, so onClick is non-null here.
    onLongClick == null -> this.clickable(onClick = onClick!!)
    else -> this.combinedClickable(onLongClick = onLongClick, onClick = onClick ?: {})
}
