/*
 * Shared Compose building blocks for the app's screens: pill buttons, chips, icon discs, status
 * and waiting panels, notice banners, badges, bottom-bar tabs, a star rating and an animated
 * reward card. Every clickable piece here puts `hand()` ahead of `clickable`, and most clip before
 * painting a background so the fill follows the rounded shape. StatePanel, Notice, WaitPanel and
 * FoundReward merge their children into one polite live region, so a change is announced as a
 * single message. ExpandableText keeps its own expand and overflow state, and FoundReward runs two
 * Animatables from one-shot LaunchedEffects that start when it enters composition.
 */
package com.brateto.filmpourtous.ui

import androidx.compose.animation.animateContentSize
import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.spring
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.defaultMinSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.rotate
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.input.pointer.PointerIcon
import androidx.compose.ui.input.pointer.pointerHoverIcon
import androidx.compose.ui.layout.layout
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalHapticFeedback
import androidx.compose.ui.semantics.LiveRegionMode
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.liveRegion
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Constraints
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.brateto.filmpourtous.platform.LocalHost
import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.cos
import kotlin.math.roundToInt
import kotlin.math.sin
import kotlin.random.Random

/**
 * Pill-shaped button whose kind picks the background and foreground colour pair and whether it can
 * be pressed at all.
 */
@Composable
fun Btn(
    text: String,
    kind: BtnKind,
    modifier: Modifier = Modifier,
    icon: ImageVector? = null,
    size: BtnSize = BtnSize.Std,
    onClick: (() -> Unit)? = null,
) {
    // Destructures the chosen Pair into background and foreground; Off keeps the Soft background
    // but uses the dimmer ink3 text.
    val (bg, fg) = when (kind) {
        BtnKind.Primary -> Fpt.orange to Fpt.ink
        BtnKind.Dark -> Fpt.ink to Color.White
        BtnKind.Soft -> Fpt.paper2 to Fpt.ink
        BtnKind.Off -> Fpt.paper2 to Fpt.ink3
    }
    // An Off button stays inert even when a handler is passed: it gets no click semantics, no hand
    // pointer and no ripple.
    val enabled = onClick != null && kind != BtnKind.Off
    // RoundedCornerShape(50) means 50 percent corners, so the ends stay fully round at any height.
    // The clip comes before the background so the fill is rounded. The clickable comes before the
    // padding, so the 18dp side padding is part of the tap target.
    Row(
        modifier = modifier
            .heightIn(min = size.h)
            .clip(RoundedCornerShape(50))
            .background(bg)
            .then(if (enabled) Modifier.hand().clickable(role = Role.Button, onClick = onClick) else Modifier)
            .padding(horizontal = 18.dp),
        horizontalArrangement = Arrangement.Center,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The icon takes the same foreground colour as the label, with a Dim.s2 gap before the
        // text.
        if (icon != null) {
            Ico(icon, fg, 20.dp)
            Spacer(Modifier.width(Dim.s2))
        }
        // The weight lets a long label shrink and ellipsize on one line instead of pushing the
        // icon out of the pill. Without fill, a short label keeps its own width.
        Text(
            text,
            style = Fpt.label.copy(color = fg),
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
            softWrap = false,
            modifier = Modifier.weight(1f, fill = false),
        )
    }
}

/** Kraft square rotated like a cut-out: the toy clip under home poster EXPLORE. */
@Composable
fun KraftMark(size: Dp, rotation: Float = -4f, modifier: Modifier = Modifier) {
    // Square of kraft colour with a dark rounded border, tilted by `rotation` degrees. A custom
    // layout step sizes the node for the tilted square.
    Box(
        modifier
            .size(size)
            .layout { measurable, constraints ->
                // Reserve the rotated bounding box so the visual result is not
                // clipped by the parent Box, then draw the square rotated in place.
                val side = maxOf(constraints.minWidth, constraints.minHeight)
                // abs() gives a rotation of -4 the same footprint as 4. For angles from 0 to 90
                // degrees, side × (cos + sin) is the width of the square's rotated bounding box.
                // Example: side 100px at 4 degrees gives 99.76 + 6.98, which rounds to 107px.
                val radians = Math.toRadians(abs(rotation).toDouble())
                val rotatedSide = ((side * cos(radians)) + (side * sin(radians))).roundToInt()
                // The child is forced to exactly side × side, so the square itself never grows;
                // only the reported box does.
                val placeable = measurable.measure(
                    Constraints.fixed(side, side)
                )
                // Centres the unrotated square in the larger box. With 107 and 100 the offset is
                // (107 − 100) / 2 = 3px on each axis, and integer division drops the odd pixel.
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
    // Circular icon holder. It only becomes clickable and shows the hand pointer when onClick is
    // given, so a display-only disc has no button role.
    Box(
        modifier
            .size(size)
            .clip(CircleShape)
            .background(bg)
            .then(if (onClick != null) Modifier.hand().clickable(role = Role.Button, onClick = onClick) else Modifier),
        contentAlignment = Alignment.Center,
    ) {
        // The icon is 58 percent of the disc, so the default 44dp disc holds an icon about 25.5dp
        // across.
        Ico(icon, tint, size * 0.58f, contentDesc = contentDesc)
    }
}

// Selectable chip with an optional status icon or spinner and an optional note.
@Composable
fun Chip(
    text: String,
    selected: Boolean,
    modifier: Modifier = Modifier,
    status: String? = null,
    note: String? = null,
    onClick: () -> Unit,
) {
    // Only "missing" and "unreleased" dim the label. In the when below, selected is checked first,
    // so a selected chip stays white even in those states.
    val dim = status == "missing" || status == "unreleased"
    val fg = when {
        selected -> Color.White
        dim      -> Fpt.ink3
        else     -> Fpt.ink2
    }
    // Role.Tab instead of Button marks the chip as one choice among siblings. The minimum height
    // is Dim.touch, so short chips keep a full tap target.
    Row(
        modifier = modifier
            .heightIn(min = Dim.touch)
            .clip(RoundedCornerShape(22.dp))
            .background(if (selected) Fpt.ink else Fpt.paper2)
            .hand()
            .clickable(role = Role.Tab, onClick = onClick)
            .padding(horizontal = 18.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // "queued" and "checking" show a small spinner and "available" shows a check. Any other
        // string, or null, shows no leading mark.
        when (status) {
            "queued", "checking" -> {
                // Colours flip when selected so the mark stays visible on the dark ink background.
                val c = if (selected) Color.White else Fpt.orange
                CircularProgressIndicator(modifier = Modifier.size(14.dp), color = c,
                    strokeWidth = 2.dp, trackColor = Color.Transparent)
                Spacer(Modifier.width(Dim.s2))
            }
            "available" -> {
                // A selected chip shows the check in orange; an unselected one uses orangeInk.
                val c = if (selected) Fpt.orange else Fpt.orangeInk
                Ico(Icons.check, c, 16.dp)
                Spacer(Modifier.width(6.dp))
            }
            else -> {}
        }
        Text(text, softWrap = false, maxLines = 1,
            style = Fpt.label.copy(color = fg, fontSize = 15.sp))
        // The note follows the label after a middle dot, in a smaller semibold face, and keeps the
        // same colour as the label.
        if (note != null) {
            Text(" · $note", softWrap = false, maxLines = 1,
                style = Fpt.label.copy(color = fg, fontSize = 13.sp,
                    fontWeight = FontWeight.SemiBold))
        }
    }
}

// Rounded panel with a title, a detail line, an optional leading icon and an optional action.
// Its content is merged into one polite live region so accessibility services announce changes.
@Composable
fun StatePanel(
    title: String,
    detail: String,
    modifier: Modifier = Modifier,
    icon: ImageVector? = null,
    action: (@Composable () -> Unit)? = null,
) {
    // The semantics modifier comes last, so the merged node covers the whole padded panel. Title,
    // detail and action are read together when the panel changes.
    Row(
        modifier = modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(14.dp))
            .background(Fpt.paper2)
            .padding(Dim.s4)
            .semantics(mergeDescendants = true) { liveRegion = LiveRegionMode.Polite },
        verticalAlignment = Alignment.CenterVertically
    ) {
        // The leading icon is optional; without it the text column starts right at the padding.
        icon?.let {
            Ico(it, Fpt.ink2, 26.dp)
            Spacer(Modifier.width(Dim.s3))
        }
        // weight(1f) lets the text column take all the width the icon leaves.
        Column(Modifier.weight(1f)) {
            Text(title, style = Fpt.label.copy(fontSize = 16.sp))
            Text(detail, style = Fpt.meta.copy(fontSize = 14.sp), modifier = Modifier.padding(top = 2.dp))
            // The action is shifted left by Dim.s2, the same amount TextAction pads its label. A
            // TextAction placed here therefore lines up with the title above.
            action?.let {
                Box(Modifier.offset(x = -Dim.s2)) { it() }
            }
        }
    }
}

/** Inline message banner with an optional action. At large font scales the action
 *  is stacked below the text. Error variant: leading dot before the text. */
@Composable
fun Notice(
    text: String,
    modifier: Modifier = Modifier,
    error: Boolean = false,
    action: String? = null,
    onAction: (() -> Unit)? = null,
) {
    // Built once and shared by both the stacked and the single-row layout below, so the two
    // variants look the same apart from how the action is placed.
    val rowModifier = modifier
        .fillMaxWidth()
        .heightIn(min = 52.dp)
        .clip(RoundedCornerShape(14.dp))
        .background(Color(0xFF221C17))
        .padding(start = Dim.s4, top = Dim.s1, end = 6.dp, bottom = Dim.s1)
        .semantics(mergeDescendants = true) { liveRegion = LiveRegionMode.Polite }

    // Declared as a RowScope extension so the text can use weight(1f) in both branches, since each
    // branch calls it inside a Row.
    val body: @Composable RowScope.() -> Unit = {
        if (error) {
            // Error notices get an 8dp red dot before the text; otherwise the text starts at the
            // padding.
            Box(Modifier.size(8.dp).clip(CircleShape).background(Color(0xFFFF6B5E)))
            Spacer(Modifier.width(Dim.s3))
        }
        Text(
            text,
            modifier = Modifier.weight(1f).padding(vertical = Dim.s2),
            style = Fpt.body.copy(color = Color.White),
        )
    }

    // The action appears only when both a label and a handler are given; either alone shows
    // nothing.
    val actionSlot: @Composable () -> Unit = {
        if (action != null && onAction != null) {
            TextAction(action, color = Color(0xFFFF9A57), onClick = onAction)
        }
    }

    // Above 115 percent font scale, the action moves under the text. At scale 1.3 it sits
    // right-aligned on its own line; at 1.0 it shares the row with the text.
    if (LocalDensity.current.fontScale > 1.15f) {
        Column(
            modifier = rowModifier,
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            Row(
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.Start,
            ) { body() }
            // Box with align(End) pushes the action to the right edge of the column.
            Box(Modifier.align(Alignment.End)) { actionSlot() }
        }
    } else {
        // Default layout: the text takes the remaining width through its weight, and the action
        // sits at the end of the same row.
        Row(
            modifier = rowModifier,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            body()
            actionSlot()
        }
    }
}

/**
 * Widens the content by [margin] on each side so it spans past the parent's
 * horizontal padding. Unbounded widths are measured and placed unchanged.
 */
fun Modifier.fullBleed(margin: Dp): Modifier = layout { measurable, constraints ->
    if (!constraints.hasBoundedWidth) {
        // Without a width bound there is nothing to widen, so the child is measured with the
        // incoming constraints and placed at the origin.
        measurable.measure(constraints).run { layout(width, height) { place(0, 0) } }
    } else {
        // Example: margin 16dp at density 2 is 32px. With a max width of 300, the child is
        // measured up to 364px wide, and the node still reports 300px. Placing the child at −32
        // lets 32px hang past each side.
        val marginPx = margin.roundToPx()
        val expanded = measurable.measure(
            constraints.copy(
                minWidth = constraints.minWidth + marginPx * 2,
                maxWidth = constraints.maxWidth + marginPx * 2,
            )
        )
        layout(constraints.maxWidth, expanded.height) { expanded.place(-marginPx, 0) }
    }
}

/**
 * Shows the hand cursor when a mouse or stylus hovers the element; touch input is not affected.
 */
fun Modifier.hand(): Modifier = pointerHoverIcon(PointerIcon.Hand)

@Composable
fun ActionRow(modifier: Modifier = Modifier, content: @Composable () -> Unit) {
    // Children wrap onto new lines when they run out of width, with a Dim.s2 gap both between
    // items and between lines.
    FlowRow(
        modifier,
        horizontalArrangement = Arrangement.spacedBy(Dim.s2),
        verticalArrangement = Arrangement.spacedBy(Dim.s2),
    ) {
        content()
    }
}

/**
 * Text-only button with at least a Dim.touch square of tap area, even for a one-word label. The
 * label sits at the start, and a long label is cut with an ellipsis after two lines.
 */
@Composable
fun TextAction(
    text: String,
    modifier: Modifier = Modifier,
    color: Color = Fpt.orangeInk,
    onClick: () -> Unit,
) = Box(
    modifier
        .defaultMinSize(minWidth = Dim.touch, minHeight = Dim.touch)
        .hand()
        .clickable(role = Role.Button, onClick = onClick)
        .padding(horizontal = Dim.s2),
    contentAlignment = Alignment.CenterStart,
) {
    Text(
        text,
        style = Fpt.label.copy(color = color, fontSize = 15.sp),
        maxLines = 2,
        overflow = TextOverflow.Ellipsis,
    )
}

/**
 * Icon-only button with a fixed Dim.touch circle. Because it has no visible label, the description
 * is attached as contentDescription for screen readers.
 */
@Composable
fun IconBtn(
    icon: ImageVector,
    description: String,
    modifier: Modifier = Modifier,
    tint: Color = Fpt.ink,
    background: Color = Color.Transparent,
    onClick: () -> Unit,
) {
    Box(
        modifier
            .size(Dim.touch)
            .clip(CircleShape)
            .background(background)
            .hand()
            .clickable(role = Role.Button, onClick = onClick)
            .semantics { contentDescription = description },
        contentAlignment = Alignment.Center,
    ) {
        Ico(icon, tint)
    }
}

/**
 * Small orange count bubble with a paper-coloured ring. Its minimum 22dp size keeps one digit
 * inside a circle, and the 5dp side padding lets "9+" stretch it into a pill.
 */
@Composable
fun Badge(count: Int, modifier: Modifier = Modifier) {
    Box(
        modifier
            .defaultMinSize(minWidth = 22.dp, minHeight = 22.dp)
            .clip(CircleShape)
            .background(Fpt.orange)
            .border(2.dp, Fpt.paper, CircleShape)
            .padding(horizontal = 5.dp),
        contentAlignment = Alignment.Center,
    ) {
        // Fixed text size in dp so the badge ignores the user's font scale
        val fixed = with(LocalDensity.current) { 12.dp.toSp() }
        // Counts above 9 show "9+", so 12 reads "9+" and 7 reads "7". The line height is fixed at
        // 1.15 times the fixed size so the text stays centred.
        Text(
            if (count > 9) "9+" else count.toString(),
            softWrap = false,
            maxLines = 1,
            style = Fpt.label.copy(
                color = Fpt.ink, fontSize = fixed, fontWeight = FontWeight.Black,
                lineHeight = fixed * 1.15f,
            ),
        )
    }
}

/**
 * Text clipped to collapsedLines lines, with a "Voir plus" or "Voir moins" toggle that appears
 * only when the collapsed text is actually cut off.
 */
@Composable
fun ExpandableText(text: String, style: TextStyle, modifier: Modifier = Modifier, collapsedLines: Int = 3) {
    // Saved across configuration changes, but keyed on the text, so new text starts collapsed
    // again.
    var expanded by rememberSaveable(text) { mutableStateOf(false) }
    // Whether the collapsed text overflows its line limit
    var cut by remember(text) { mutableStateOf(false) }
    // animateContentSize smooths the height change when the toggle expands or collapses the text.
    Column(modifier.animateContentSize(), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
        // cut is updated only while collapsed. An expanded layout never overflows, so skipping
        // those updates keeps the toggle visible for collapsing again.
        Text(
            text,
            style = style,
            maxLines = if (expanded) Int.MAX_VALUE else collapsedLines,
            overflow = TextOverflow.Ellipsis,
            onTextLayout = { if (!expanded) cut = it.hasVisualOverflow },
        )
        // Text that fits in collapsedLines lines never shows a toggle.
        if (cut || expanded) {
            val label = if (expanded) "Voir moins" else "Voir plus"
            // The toggle is offset by −Dim.s2 to cancel TextAction's own padding, so its label
            // aligns with the text edge.
            TextAction(label, Modifier.offset(x = -Dim.s2)) { expanded = !expanded }
        }
    }
}

/**
 * App-styled indeterminate progress ring, orange on the `line` colour track, 28dp by default.
 */
@Composable
fun Spinner(size: Dp = 28.dp) {
    CircularProgressIndicator(
        Modifier.size(size),
        color = Fpt.orange,
        trackColor = Fpt.line,
        strokeWidth = 3.dp,
    )
}

// Waiting panel: a spinner next to a title and a detail line, with an optional action below.
@Composable
fun WaitPanel(
    title: String,
    detail: String,
    modifier: Modifier = Modifier,
    action: (@Composable () -> Unit)? = null,
    visual: (@Composable () -> Unit)? = null,
) {
    // Same shape and merged polite live region as StatePanel, so progress text changes are
    // announced as one message.
    Row(
        verticalAlignment = Alignment.CenterVertically,
        modifier = modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(14.dp))
            .background(Fpt.paper2)
            .padding(Dim.s4)
            .semantics(mergeDescendants = true) {
                liveRegion = LiveRegionMode.Polite
            },
    ) {
        // A given visual (a Ring, say) takes the spinner's place.
        if (visual != null) visual() else Spinner()
        // The gap follows whichever leading element was drawn.
        Spacer(Modifier.width(Dim.s3))
        Column(
            modifier = Modifier.weight(1f),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            Text(title, style = Fpt.label.copy(fontSize = 16.sp))
            Text(
                detail,
                style = Fpt.meta.copy(fontSize = 14.sp),
                modifier = Modifier.padding(top = 2.dp)
            )
            // The action gets the same −Dim.s2 shift as in StatePanel so a TextAction lines up
            // with the texts.
            if (action != null) {
                Box(
                    modifier = Modifier.offset(x = -Dim.s2),
                    contentAlignment = Alignment.TopStart
                ) { action() }
            }
        }
    }
}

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
    // The host is asked only once: the remembered animate flag keeps its first answer for the life
    // of this card.
    val host = LocalHost.current
    val haptic = LocalHapticFeedback.current
    val animate = remember { host.animationsEnabled() }

    // Without animation, pop starts at 1, so the card and ticket appear at full size and opacity.
    val pop = remember { Animatable(if (animate) 0f else 1f) }
    // burst stays at 0 when animations are off, so the condition that draws the sparks is never
    // met.
    val burst = remember { Animatable(0f) }
    // The 42 sparks are remembered so their random angles, speeds and colours stay fixed across
    // recompositions while the burst plays.
    val sparks = remember {
        val colors = listOf(
            Fpt.orange, Fpt.orange, Fpt.orangePress,
            Fpt.ink, Color(0xFFFF9A57), Color(0xFFFFD2B0),
        )
        // Angle covers the full circle. Speed is 0.45 to 1.2, size 5 to 11dp and spin −3 to 3.
        // Orange is listed twice, so it is picked more often than the other colours.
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

    // Keyed on Unit, so it runs once when the card enters composition. The haptic fires even with
    // animations off, and a damping ratio of 0.42 makes pop overshoot past 1 before settling.
    LaunchedEffect(Unit) {
        haptic.performHapticFeedback(HapticFeedbackType.LongPress)
        if (animate) pop.animateTo(1f, spring(dampingRatio = 0.42f, stiffness = 400f))
    }
    // A separate effect lets the 1.5-second linear burst run alongside the spring instead of
    // waiting for it to finish.
    LaunchedEffect(Unit) {
        if (animate) burst.animateTo(1f, tween(1500, easing = LinearEasing))
    }

    Box(
        modifier
            .fillMaxWidth()
            .semantics(mergeDescendants = true) { liveRegion = LiveRegionMode.Polite },
        contentAlignment = Alignment.CenterStart,
    ) {
        // Scale and alpha are read inside graphicsLayer, so each animation frame only redraws the
        // layer and does not recompose.
        Row(
            Modifier
                .fillMaxWidth()
                .graphicsLayer {
                    // Scale goes from 0.92 at pop 0 to 1.0 at pop 1, so the card grows slightly
                    // into place.
                    scaleX = 0.92f + 0.08f * pop.value
                    scaleY = 0.92f + 0.08f * pop.value
                    // The spring overshoots above 1, so alpha is clamped to stay in the valid 0 to
                    // 1 range.
                    alpha = pop.value.coerceIn(0f, 1f)
                }
                .clip(RoundedCornerShape(14.dp))
                .background(Fpt.orange50)
                .border(1.5.dp, Fpt.orange, RoundedCornerShape(14.dp))
                .padding(Dim.s4),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The ticket scales directly with pop, from nothing to full size. Its tilt runs from
            // −18 degrees at pop 0 to −9 at 0.5 and to 0 at rest.
            Box(
                Modifier.graphicsLayer {
                    scaleX = pop.value
                    scaleY = pop.value
                    rotationZ = (1f - pop.value) * -18f
                },
                contentAlignment = Alignment.TopStart,
            ) {
                TicketMark(width = 52.dp)
            }
            Spacer(Modifier.width(Dim.s3))
            Column(Modifier.weight(1f)) {
                Text(
                    title,
                    style = Fpt.row.copy(fontSize = 22.sp),
                )
                Text(detail, style = Fpt.body.copy(color = Fpt.ink2, fontSize = 15.sp))
            }
        }

        // The overlay only exists while the burst runs. At exactly 0 or 1 it is removed, so a
        // finished or disabled burst draws nothing.
        if (animate && burst.value in 0.001f..0.999f) {
            // matchParentSize lets the canvas cover the card without changing the Box's measured
            // size.
            Canvas(Modifier.matchParentSize()) {
                val t = burst.value
                val pad = 16.dp.toPx()
                // The sparks start 16dp plus 26dp in, which is half of the 52dp TicketMark width,
                // and at the card's vertical centre.
                val stampCx = pad + 26.dp.toPx()
                val cy = size.height / 2f
                sparks.forEach { s ->
                    val dist = s.speed * 240.dp.toPx() * (1f - (1f - t) * (1f - t)) // fast burst, eases out
                    val x = stampCx + cos(s.angle) * dist
                    // The downward drift grows with t². At t = 1 every spark has fallen an extra
                    // 110dp, on top of its outward path.
                    val y = cy + sin(s.angle) * dist + 220.dp.toPx() * t * t * 0.5f // gravity fall
                    // Sparks fade linearly to invisible as the burst ends.
                    val a = (1f - t).coerceIn(0f, 1f)
                    // Each spark is a w by w/2 rectangle centred on its point. Rotating about that
                    // same point makes it tumble in place.
                    val w = s.size.dp.toPx()
                    // Turning is spin × t × 180 degrees, so a spin of 3 turns 540 degrees by the
                    // end.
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

/** Onglet de la barre du bas : icône (avec [Badge] si [badge] > 0) au-dessus du libellé. */
@Composable
fun NavItem(
    label: String,
    icon: ImageVector,
    selected: Boolean,
    badge: Int,
    modifier: Modifier = Modifier,
    onClick: () -> Unit,
) {
    // Unselected tabs use the dimmer ink3 for both icon and label.
    val fg = if (selected) Fpt.ink else Fpt.ink3
    // Role.Tab plus the touchMain minimum height makes the whole column, label included, one tab
    // target.
    Column(
        modifier
            .heightIn(min = Dim.touchMain)
            .hand()
            .clickable(role = Role.Tab, onClick = onClick)
            .padding(vertical = Dim.s1),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.Center,
    ) {
        // The outer Box exists so the badge can be aligned to the corner of the highlighted icon
        // pill.
        Box {
            Box(
                Modifier.clip(RoundedCornerShape(16.dp))
                    .background(if (selected) Fpt.orange50 else Color.Transparent)
                    .padding(horizontal = 18.dp, vertical = Dim.s1),
            ) { Ico(icon, if (selected) Fpt.orangeInk else fg) }
            // No badge for zero or negative counts. The badge is pushed 6dp past the pill's
            // top-right corner so it overlaps the edge.
            if (badge > 0) Badge(badge, Modifier.align(Alignment.TopEnd).offset(x = 6.dp, y = (-6).dp))
        }
        // Labels may wrap to two centred lines instead of being cut.
        Text(label, style = Fpt.label.copy(color = fg, fontSize = 13.sp), maxLines = 2, textAlign = TextAlign.Center)
    }
}

/** Pastille du nombre de tickets ; ouvre le sheet qui explique les tickets. */
@Composable
fun TicketsChip(vm: AppViewModel) {
    // Tapping sets the view model's sheet to Sheet.TicketsInfo. The chip itself holds no state.
    Row(
        Modifier.heightIn(min = Dim.touch)
            .clip(RoundedCornerShape(22.dp))
            .background(Fpt.paper2)
            .hand()
            .clickable(role = Role.Button) { vm.sheet = Sheet.TicketsInfo }
            .padding(horizontal = Dim.s3),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        TicketMark(width = 30.dp)
        Spacer(Modifier.width(Dim.s2))
        // A null ticket count shows an en dash in place of a number.
        Text(vm.tickets?.toString() ?: "–", style = Fpt.label)
    }
}

/**
 * One path string serves both star icons, so the outline and the filled star match exactly.
 */
private const val STAR = "M12 2.8l2.8 5.8 6.3.9-4.6 4.4 1.1 6.3L12 17.2l-5.6 3 1.1-6.3L2.9 9.5l6.3-.9z"
/**
 * Top-level vals are built once when the file's class loads, not on every recomposition.
 */
private val starOff = strokeIcon("star", STAR, sw = 2f)
private val starOn = fillIcon("starOn", STAR)

/** Cinq étoiles : les [value] premières pleines ; [onRate] reçoit l'étoile touchée (1 à 5). */
@Composable
fun Stars(value: Int, onRate: (Int) -> Unit) {
    // Star n is filled when n ≤ value. Value 3 fills stars 1 to 3; 0 fills none; anything above 5
    // fills all five.
    Row {
        for (n in 1..5) {
            // Each star has its own Dim.touch box and announces "n / 5". Tapping passes n to
            // onRate, and the new value is left to the caller.
            Box(
                Modifier.size(Dim.touch).hand().clickable(role = Role.Button) { onRate(n) },
                contentAlignment = Alignment.Center,
            ) { Ico(if (n <= value) starOn else starOff, if (n <= value) Fpt.orange else Fpt.ink3, 26.dp, contentDesc = "$n / 5") }
        }
    }
}
