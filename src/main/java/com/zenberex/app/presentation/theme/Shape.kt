package com.zenberex.app.presentation.theme

import androidx.compose.foundation.shape.CornerBasedShape
import androidx.compose.foundation.shape.CornerSize
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Shapes
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Outline
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.unit.dp
import kotlin.math.min

/**
 * Neon "squircle": each corner is drawn as a cubic curve whose length is the
 * corner radius scaled by [SPREAD] (capped at half the shorter side), giving a
 * squarer corner than a circular arc.
 */
private const val SPREAD = 1.28f   // corner length relative to the radius
/**
 * Handles reach TENSION of the corner length toward the vertex; at 0.7 they stop 30% short of it,
 * so a higher value gives a squarer corner.
 */
private const val TENSION = 0.7f   // cubic handle length (controls corner squareness)

/**
 * Only medium and larger sizes use the squircle; the small sizes keep plain rounded corners.
 */
val NeonShapes = Shapes(
    extraSmall = RoundedCornerShape(8.dp),
    small = RoundedCornerShape(14.dp),
    medium = SquircleShape(22.dp),
    large = SquircleShape(28.dp),
    extraLarge = SquircleShape(36.dp),
)

val EmeraldShapes = Shapes(
    extraSmall = RoundedCornerShape(8.dp),
    small = RoundedCornerShape(12.dp),
    medium = RoundedCornerShape(16.dp),
    large = RoundedCornerShape(20.dp),
    extraLarge = RoundedCornerShape(24.dp),
)

/** Rounded-rect shape with squircle corners. */
internal class SquircleShape(
    topStart: CornerSize,
    topEnd: CornerSize,
    bottomEnd: CornerSize,
    bottomStart: CornerSize,
) : CornerBasedShape(topStart, topEnd, bottomEnd, bottomStart) {

    constructor(radius: Dp) : this(
        CornerSize(radius),
        CornerSize(radius),
        CornerSize(radius),
        CornerSize(radius),
    )

    // Returning a SquircleShape keeps the squircle outline when corners are changed through copy.
    override fun copy(
        topStart: CornerSize,
        topEnd: CornerSize,
        bottomEnd: CornerSize,
        bottomStart: CornerSize,
    ): CornerBasedShape = SquircleShape(topStart, topEnd, bottomEnd, bottomStart)

    override fun createOutline(
        size: Size,
        topStart: Float,
        topEnd: Float,
        bottomEnd: Float,
        bottomStart: Float,
        layoutDirection: LayoutDirection,
    ): Outline = squircleOutline(size, topStart, topEnd, bottomEnd, bottomStart, layoutDirection)
}

private fun squircleOutline(
    size: Size,
    topStart: Float,
    topEnd: Float,
    bottomEnd: Float,
    bottomStart: Float,
    layoutDirection: LayoutDirection,
): Outline {
    // When all corners are zero, a plain rectangle is enough and no path is built.
    if (topStart + topEnd + bottomEnd + bottomStart == 0f) {
        return Outline.Rectangle(Rect(0f, 0f, size.width, size.height))
    }

    // LTR/RTL corner mapping: "start" corners swap under RTL.
    val ltr = layoutDirection == LayoutDirection.Ltr
    val tl = if (ltr) topStart else topEnd
    val tr = if (ltr) topEnd else topStart
    val br = if (ltr) bottomEnd else bottomStart
    val bl = if (ltr) bottomStart else bottomEnd

    // Capping each corner at half the shorter side keeps adjacent corners from overlapping.
    // Example: radius 22 spreads to 28.16, but in a box 40 high it is capped at 20.
    val maxA = min(size.width, size.height) / 2f
    val w = size.width
    val h = size.height

    /** Corner length: larger than the radius, capped to stay inside. */
    fun spread(r: Float): Float = (SPREAD * r).coerceAtMost(maxA)

    // Traced clockwise from the lower end of the top-left corner; each cubic ends where the next
    // straight edge starts.
    val path = Path().apply {
        val aTL = spread(tl)
        val aTR = spread(tr)
        val aBR = spread(br)
        val aBL = spread(bl)
        // top-left corner
        moveTo(0f, aTL)
        cubicTo(0f, aTL * (1 - TENSION), aTL * (1 - TENSION), 0f, aTL, 0f)
        // top-right corner
        lineTo(w - aTR, 0f)
        cubicTo(w - aTR * (1 - TENSION), 0f, w, aTR * (1 - TENSION), w, aTR)
        // bottom-right corner
        lineTo(w, h - aBR)
        cubicTo(w, h - aBR * (1 - TENSION), w - aBR * (1 - TENSION), h, w - aBR, h)
        // bottom-left corner
        lineTo(aBL, h)
        cubicTo(aBL * (1 - TENSION), h, 0f, h - aBL * (1 - TENSION), 0f, h - aBL)
        close()
    }
    return Outline.Generic(path)
}
