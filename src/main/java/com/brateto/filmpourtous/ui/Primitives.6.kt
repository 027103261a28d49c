package com.brateto.filmpourtous.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.defaultMinSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

@Composable
fun IconBtn(
    icon: ImageVector,
    description: String,
    modifier: Modifier = Modifier,
    tint: Color = Fpt.ink,
    background: Color = Color.Transparent,
    onClick: () -> Unit,
) {
    // Clip comes before background and clickable so both the fill and the press ripple stay inside
    // the circle.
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

@Composable
fun Badge(count: Int, modifier: Modifier = Modifier) {
    // The 22dp minimum keeps a single digit circular, and the horizontal padding lets the badge
    // widen for "9+" instead of squeezing it.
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
        // Counts above 9 collapse to "9+", so 10 and 250 look the same. Zero and negative counts
        // are printed as they are. The line height is 1.15 × 12 = 13.8.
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
