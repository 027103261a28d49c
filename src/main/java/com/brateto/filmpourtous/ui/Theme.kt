/*
 * Provides shared drawing and formatting helpers for the UI. Icon vectors are built from SVG path
 * strings on a 24-unit viewport and drawn tinted through Ico. Small composables draw a tag chip, a
 * circular progress ring, a dashed progress bar and a ticket logo, taking colours, fonts and text
 * styles from Fpt. The label functions turn minutes, seconds and byte counts into French-style
 * strings and hold no state.
 */
package com.brateto.filmpourtous.ui

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.geometry.RoundRect
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.PathOperation
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.graphics.vector.PathParser
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.util.Locale

/** Icônes linéaires, tracées au stroke 2.2 sur grille 24. */
internal fun strokeIcon(name: String, vararg paths: String, sw: Float = 2.2f): ImageVector =
    ImageVector.Builder(name, 24.dp, 24.dp, 24f, 24f).apply {
        // Each path string becomes its own stroked path, so one icon can combine several separate
        // strokes; all share width sw and round caps and joins, and the black colour is replaced
        // by the tint Icon applies.
        paths.forEach { d ->
            addPath(
                pathData = PathParser().parsePathString(d).toNodes(),
                stroke = SolidColor(Color.Black),
                strokeLineWidth = sw,
                strokeLineCap = StrokeCap.Round,
                strokeLineJoin = StrokeJoin.Round
            )
        }
    }.build()

/** Icône remplie (forme unique). */
internal fun fillIcon(name: String, d: String): ImageVector =
    ImageVector.Builder(name, 24.dp, 24.dp, 24f, 24f).apply {
        // Only a fill is set, so the shape has no outline and its edge is exactly the path.
        addPath(
            pathData = PathParser().parsePathString(d).toNodes(),
            fill = SolidColor(Color.Black)
        )
    }.build()

/**
 * Because size is appended after the caller's modifier, a size already set in that modifier
 * constrains the icon first.
 */
@Composable
internal fun Ico(v: ImageVector, tint: Color, size: Dp = 22.dp, modifier: Modifier = Modifier, contentDesc: String? = null) {
    // Without contentDesc the icon is decorative, so accessibility services don't announce it.
    Icon(v, contentDescription = contentDesc, modifier = modifier.size(size), tint = tint)
}

/* ------------------------------------------------------------------ */
/*  Primitives                                                          */
/* ------------------------------------------------------------------ */

@Composable
internal fun Fact(text: String, hot: Boolean = false, icon: ImageVector? = null, style: TextStyle = Fpt.stamp) {
    // The chip is at least 26 dp tall; hot swaps the light paper2 background for ink and turns the
    // icon and text white.
    Row(
        modifier = Modifier
            .heightIn(min = 26.dp)
            .clip(RoundedCornerShape(6.dp))
            .background(if (hot) Fpt.ink else Fpt.paper2)
            .padding(horizontal = 9.dp, vertical = 3.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // A hot chip without an icon gets an orange 6 dp dot and a 5 dp gap, so it shows at most
        // one leading marker.
        if (hot && icon == null) {
            Box(Modifier.size(6.dp).background(Fpt.orange, CircleShape))
            Box(Modifier.size(5.dp))
        }
        if (icon != null) {
            Ico(icon, if (hot) Color.White else Fpt.ink2, 12.dp)
            Box(Modifier.size(5.dp))
        }
        // Text stays on one line and is cut with an ellipsis rather than making the chip taller.
        Text(text, style = style.copy(color = if (hot) Color.White else Fpt.ink2),
            overflow = TextOverflow.Ellipsis, maxLines = 1, softWrap = false)
    }
}

@Composable
internal fun Ring(progress: Float, size: Dp = 44.dp, showPct: Boolean = true) {
    Box(Modifier.size(size), contentAlignment = Alignment.Center) {
        Canvas(Modifier.size(size)) {
            // The stroke is 3 dp on rings under 30 dp, otherwise 4 dp; arcs are inset by half the
            // stroke so it stays inside the canvas, e.g. a 44 dp ring draws a 40 dp circle.
            val stroke = if (size < 30.dp) 3.dp.toPx() else 4.dp.toPx()
            drawArc(Fpt.line, 0f, 360f, false, topLeft = Offset(stroke / 2, stroke / 2),
                size = Size(this.size.width - stroke, this.size.height - stroke), style = Stroke(width = stroke))
            // The sweep starts at the top (-90°) and runs clockwise; progress is clamped, so 0.25
            // sweeps 90° and values past 1 draw a full circle.
            drawArc(Fpt.orange, -90f, 360f * progress.coerceIn(0f, 1f), false,
                topLeft = Offset(stroke / 2, stroke / 2),
                size = Size(this.size.width - stroke, this.size.height - stroke),
                style = Stroke(width = stroke, cap = StrokeCap.Round))
        }
        // The label truncates toward zero, e.g. 0.456 shows 45 %; converting 10 dp to sp keeps it
        // 10 dp tall whatever the system font scale.
        if (showPct) Text("${(progress * 100).toInt()} %", maxLines = 1,
            style = Fpt.stamp.copy(color = Fpt.ink, fontSize = with(LocalDensity.current) { 10.dp.toSp() }))
    }
}

@Composable
internal fun Perforation(progress: Float, modifier: Modifier = Modifier) {
    Canvas(modifier.fillMaxWidth().height(6.dp)) {
        val dash = 6.dp.toPx(); val gap = 3.dp.toPx()
        var x = 0f
        // Dashes are 6 dp with 3 dp gaps, and the last one is trimmed to the remaining width, so
        // none overflow the right edge.
        while (x < size.width) {
            drawRoundRect(Fpt.line, topLeft = Offset(x, 0f),
                size = Size(minOf(dash, size.width - x), size.height), cornerRadius = CornerRadius(3f))
            x += dash + gap
        }
        // The orange bar is drawn over the dashes from the left, its width proportional to clamped
        // progress, with fully round ends.
        drawRoundRect(Fpt.orange, Offset.Zero,
            Size(size.width * progress.coerceIn(0f, 1f), size.height), cornerRadius = CornerRadius(size.height / 2))
    }
}

/** Pictogramme ticket : carte orange à encoches latérales + sigle « FPT ». */
@Composable
internal fun TicketMark(modifier: Modifier = Modifier, width: Dp = 44.dp) {
    // Height is 0.68 of width, so the default 44 dp gives about 29.9 dp.
    Box(
        modifier = modifier.size(width, width * 0.68f),
        contentAlignment = Alignment.Center
    ) {
        Canvas(Modifier.matchParentSize()) {
            // The notch radius is 17% of the height.
            val notch = size.height * 0.17f
            val ticket = Path().apply {
                addRoundRect(RoundRect(0f, 0f, size.width, size.height, CornerRadius(size.height * 0.20f)))
            }
            val notches = Path().apply {
                // The circles are centred on the left and right edges at mid-height, so only their
                // inner halves overlap the ticket.
                addOval(Rect(Offset(0f, size.height / 2), notch))
                addOval(Rect(Offset(size.width, size.height / 2), notch))
            }
            // Subtracting the notches leaves a semicircular bite in each side.
            drawPath(Path.combine(PathOperation.Difference, ticket, notches), Fpt.orange)
        }
        // The font size is 0.34 of width read as sp, e.g. 44 dp gives 14.96 sp, which does follow
        // the system font scale.
        Text(
            text = "FPT",
            style = TextStyle(
                color = Fpt.ink,
                fontSize = (width * 0.34f).value.sp,
                fontWeight = FontWeight.Black,
                fontFamily = Fpt.display
            )
        )
    }
}

/**
 * Values under 60 show at least "1 min", so zero or negative gives "1 min"; whole hours drop
 * minutes ("120" → "2 h"); otherwise minutes are zero-padded, e.g. 65 → "1 h 05".
 */
internal fun minLabel(m: Int): String = when {
    m < 60 -> "${maxOf(1, m)} min"
    m % 60 == 0 -> "${m / 60} h"
    else -> "${m / 60} h ${(m % 60).toString().padStart(2, '0')}"
}

/** Under a minute in seconds ("45 s"), then as [minLabel], rounded up to the minute. */
internal fun secondsLabel(s: Int): String = if (s < 60) "${maxOf(1, s)} s" else minLabel((s + 59) / 60)

/**
 * Divides by 2^30 and prints one decimal with a French comma, e.g. 1 610 612 736 bytes → "1,5 Go".
 */
internal fun goLabel(bytes: Long): String =
    String.format(Locale.FRANCE, "%.1f Go", bytes / 1_073_741_824.0)
