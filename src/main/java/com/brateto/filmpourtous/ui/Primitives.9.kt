package com.brateto.filmpourtous.ui

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.spring
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.rotate
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.platform.LocalHapticFeedback
import androidx.compose.ui.semantics.LiveRegionMode
import androidx.compose.ui.semantics.liveRegion
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.brateto.filmpourtous.platform.LocalHost
import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.sin
import kotlin.random.Random

/**
 * Reward card: ticket stamp + title pop with a spring, an orange border,
 * and a particle burst.
 *
 * The **whole block is one merged live-region node**, so TalkBack announces the
 * title then the detail as a single contiguous polite announcement.
 */
@Composable
fun FoundReward(
    title: String,
    detail: String,
    modifier: Modifier = Modifier,
) {
    val host = LocalHost.current
    val haptic = LocalHapticFeedback.current
    // Read once per composition; a settings change while the card is on screen does not switch
    // modes.
    val animate = remember { host.animationsEnabled() }

    // Starting at 1 without animation leaves the card fully scaled, opaque and unrotated, with no
    // motion.
    val pop = remember { Animatable(if (animate) 0f else 1f) }
    val burst = remember { Animatable(0f) }
    val sparks = remember {
        val colors = listOf(
            Fpt.orange, Fpt.orange, Fpt.orangePress,
            Fpt.ink, Color(0xFFFF9A57), Color(0xFFFFD2B0),
        )
        List(42) {
            val ang = Random.nextFloat() * 2f * PI.toFloat()
            Spark(
                angle = ang,
                speed = 0.45f + Random.nextFloat() * 0.75f,
                size = 5f + Random.nextFloat() * 6f,
                color = colors.random(),
                spin = Random.nextFloat() * 6f - 3f,
            )
        }
    }

    // These are separate effects so the pop and the burst run at the same time. The haptic fires
    // even without animation.
    LaunchedEffect(Unit) {
        haptic.performHapticFeedback(HapticFeedbackType.LongPress)
        if (animate) pop.animateTo(1f, spring(dampingRatio = 0.42f, stiffness = 400f))
    }
    LaunchedEffect(Unit) {
        if (animate) burst.animateTo(1f, tween(1500, easing = LinearEasing))
    }

    Box(
        modifier
            .fillMaxWidth()
            .semantics(mergeDescendants = true) { liveRegion = LiveRegionMode.Polite },
        contentAlignment = Alignment.CenterStart,
    ) {
        Row(
            Modifier
                .fillMaxWidth()
                .graphicsLayer {
                    // Ranges from 0.92 to 1.0 as pop runs from 0 to 1.
                    scaleX = 0.92f + 0.08f * pop.value
                    scaleY = 0.92f + 0.08f * pop.value
                    // The spring (damping 0.42) overshoots past 1, so the scale briefly exceeds 1
                    // while alpha is clamped to 1.
                    alpha = pop.value.coerceIn(0f, 1f)
                }
                .clip(RoundedCornerShape(14.dp))
                .background(Fpt.orange50)
                .border(1.5.dp, Fpt.orange, RoundedCornerShape(14.dp))
                .padding(Dim.S4),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Box(
                Modifier.graphicsLayer {
                    scaleX = pop.value
                    scaleY = pop.value
                    // Starts tilted -18° at pop 0 and settles to 0° at pop 1.
                    rotationZ = (1f - pop.value) * -18f
                },
                contentAlignment = Alignment.TopStart,
            ) {
                TicketMark(sizeDp = 52.dp)
            }
            Spacer(Modifier.width(Dim.S3))
            Column(Modifier.weight(1f)) {
                Text(
                    title,
                    style = Fpt.row.copy(fontSize = 22.sp),
                )
                Text(detail, style = Fpt.body.copy(color = Fpt.ink2, fontSize = 15.sp))
            }
        }

        // The canvas exists only while the burst is in flight; with animations off the burst stays
        // at 0 and never draws.
        if (animate && burst.value in 0.001f..0.999f) {
            Canvas(Modifier.matchParentSize()) {
                val t = burst.value
                val pad = 16.dp.toPx()
                // Assumes 16dp of row padding; 26dp is half the 52dp stamp, so sparks start at its
                // centre.
                val stampCx = pad + 26.dp.toPx()
                val cy = size.height / 2f
                sparks.forEach { s ->
                    val dist = s.speed * 240.dp.toPx() * (1f - (1f - t) * (1f - t)) // fast burst, eases out
                    val x = stampCx + cos(s.angle) * dist
                    // Adds a 110dp drop by t = 1.
                    val y = cy + sin(s.angle) * dist + 220.dp.toPx() * t * t * 0.5f // gravity fall
                    val a = (1f - t).coerceIn(0f, 1f)
                    val w = s.size.dp.toPx()
                    // Spin is -3 to 3, so each spark turns up to ±540° over the burst.
                    rotate(degrees = s.spin * t * 180f, pivot = Offset(x, y)) {
                        drawRect(
                            color = s.color.copy(alpha = a),
                            topLeft = Offset(x - w / 2f, y - w / 4f),
                            size = Size(w, w / 2f),
                        )
                    }
                }
            }
        }
    }
}
