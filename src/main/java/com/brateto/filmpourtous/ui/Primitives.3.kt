package com.brateto.filmpourtous.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.semantics.LiveRegionMode
import androidx.compose.ui.semantics.liveRegion
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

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
    // Clip comes before background so the fill gets the rounded corners, and padding comes after
    // it so the inset sits inside the filled area.
    Row(
        modifier = modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(14.dp))
            .background(Fpt.paper2)
            .padding(Dim.s4)
            .semantics(mergeDescendants = true) { liveRegion = LiveRegionMode.Polite },
        verticalAlignment = Alignment.CenterVertically
    ) {
        // The spacer is added only with an icon, so there is no leading gap without one.
        icon?.let {
            Ico(it, Fpt.ink2, 26.dp)
            Spacer(Modifier.width(Dim.s3))
        }
        // Weight gives the text the width left after the icon, so long text wraps.
        Column(Modifier.weight(1f)) {
            Text(title, style = Fpt.label.copy(fontSize = 16.sp))
            Text(detail, style = Fpt.meta.copy(fontSize = 14.sp), modifier = Modifier.padding(top = 2.dp))
            action?.let {
                // The offset moves the action left by Dim.s2 only when drawn; its measured size
                // and place in the column stay the same.
                Box(Modifier.offset(x = -Dim.s2)) { it() }
            }
        }
    }
}
