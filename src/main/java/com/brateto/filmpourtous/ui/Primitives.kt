package com.brateto.filmpourtous.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.layout.layout
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Constraints
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import kotlin.math.abs
import kotlin.math.cos
import kotlin.math.roundToInt
import kotlin.math.sin

@Composable
fun Btn(
    text: String,
    kind: BtnKind,
    modifier: Modifier = Modifier,
    icon: ImageVector? = null,
    size: BtnSize = BtnSize.Std,
    onClick: (() -> Unit)? = null,
) {
    val (bg, fg) = when (kind) {
        BtnKind.Primary -> Fpt.orange to Fpt.ink
        BtnKind.Dark -> Fpt.ink to Color.White
        BtnKind.Soft -> Fpt.paper2 to Fpt.ink
        BtnKind.Off -> Fpt.paper2 to Fpt.ink3
    }
    // Off never responds to clicks, even when onClick is given.
    val enabled = onClick != null && kind != BtnKind.Off
    // The onClick!! below only runs when enabled is true, which already implies onClick is
    // non-null.
    Row(
        modifier = modifier
            .heightIn(min = size.h)
            .clip(RoundedCornerShape(50))
            .background(bg)
            .then(if (enabled) Modifier.hand().clickable(role = Role.Button, onClick = onClick!!) else Modifier)
            .padding(horizontal = 18.dp),
        horizontalArrangement = Arrangement.Center,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        if (icon != null) {
            Ico(icon, fg, 20.dp)
            Spacer(Modifier.width(Dim.s2))
        }
        // The weight lets a long label shrink and ellipsize on one line instead of pushing the
        // icon out of the pill.
        Text(
            text,
            style = Fpt.label.copy(color = fg),
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
            softWrap = false,
            modifier = Modifier.weight(1f),
        )
    }
}

/** Kraft square rotated like a cut-out: the toy clip under home poster EXPLORE. */
@Composable
fun KraftMark(size: Dp, rotation: Float = -4f, modifier: Modifier = Modifier) {
    Box(
        modifier
            .size(size)
            .layout { measurable, constraints ->
                // Reserve the rotated bounding box so the visual result is not
                // clipped by the parent Box, then draw the square rotated in place.
                val side = maxOf(constraints.minWidth, constraints.minHeight)
                // abs() is needed because the bounding box of a -4° turn equals that of +4°, while
                // the sine of a negative angle would shrink the box below the square's side.
                val radians = Math.toRadians(abs(rotation).toDouble())
                // For example, a 100 px side at 4° gives 100·0.9976 + 100·0.0698 ≈ 106.7, which
                // rounds to 107 px.
                val rotatedSide = ((side * cos(radians)) + (side * sin(radians))).roundToInt()
                val placeable = measurable.measure(
                    Constraints.fixed(rotatedSide, rotatedSide)
                )
                // The reported size is the rotated box, and the content is offset by half the
                // growth to stay centred, e.g. (107 − 100) / 2 = 3 px.
                layout(rotatedSide, rotatedSide) {
                    placeable.placeRelative(
                        x = (rotatedSide - side) / 2,
                        y = (rotatedSide - side) / 2,
                    )
                }
            }
            .graphicsLayer { rotationZ = rotation }
            .border(1.5.dp, Fpt.ink, RoundedCornerShape(14.dp))
            .clip(RoundedCornerShape(14.dp))
            .background(Color(0xFFE8C98A)),
    )
}

/** Icon-in-a-disc (home topbar lang button). */
@Composable
fun IconDisc(icon: ImageVector, tint: Color, bg: Color, size: Dp = 44.dp, onClick: (() -> Unit)? = null, contentDesc: String? = null, modifier: Modifier = Modifier) {
    Box(
        modifier
            .size(size)
            .clip(CircleShape)
            .background(bg)
            .then(if (onClick != null) Modifier.hand().clickable(role = Role.Button, onClick = onClick) else Modifier),
        contentAlignment = Alignment.Center,
    ) {
        // The glyph is 58% of the disc, e.g. about 25.5 dp in the default 44 dp disc.
        Ico(icon, tint, size * 0.58f, contentDesc = contentDesc)
    }
}
