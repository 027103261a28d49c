package com.brateto.filmpourtous.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.defaultMinSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.PointerIcon
import androidx.compose.ui.input.pointer.pointerHoverIcon
import androidx.compose.ui.layout.layout
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.sp

/**
 * Widens the content by [margin] on each side so it spans past the parent's
 * horizontal padding. Unbounded widths are measured and placed unchanged.
 */
fun Modifier.fullBleed(margin: Dp): Modifier = layout { measurable, constraints ->
    if (!constraints.hasBoundedWidth) {
        // There is no finite width to widen, so the margin is ignored.
        measurable.measure(constraints).run { layout(width, height) { place(0, 0) } }
    } else {
        val marginPx = margin.roundToPx()
        val expanded = measurable.measure(
            constraints.copy(
                minWidth = constraints.minWidth + marginPx * 2,
                maxWidth = constraints.maxWidth + marginPx * 2,
            )
        )
        // Reports the parent's width so siblings are laid out as if nothing widened, then shifts
        // left by the margin so the extra width spills evenly on both sides. With maxWidth 300px
        // and marginPx 32, the child is 364px wide and spans -32 to 332.
        layout(constraints.maxWidth, expanded.height) { expanded.place(-marginPx, 0) }
    }
}

fun Modifier.hand(): Modifier = pointerHoverIcon(PointerIcon.Hand)

@Composable
fun ActionRow(modifier: Modifier = Modifier, content: @Composable () -> Unit) {
    // Actions wrap onto new lines when the width runs out.
    FlowRow(
        modifier,
        horizontalArrangement = Arrangement.spacedBy(Dim.S2),
        verticalArrangement = Arrangement.spacedBy(Dim.S2),
    ) {
        content()
    }
}

/**
 * Padding comes after clickable, so the padded area also takes clicks.
 */
@Composable
fun TextAction(
    text: String,
    modifier: Modifier = Modifier,
    color: Color = Fpt.OrangeInk,
    onClick: () -> Unit,
) = Box(
    modifier
        .defaultMinSize(minWidth = Dim.Touch, minHeight = Dim.Touch)
        .hand()
        .clickable(role = Role.Button, onClick = onClick)
        .padding(horizontal = Dim.S2),
    contentAlignment = Alignment.CenterStart,
) {
    Text(
        text,
        style = Fpt.Label.copy(color = color, fontSize = 15.sp),
        maxLines = 2,
        overflow = TextOverflow.Ellipsis,
    )
}
