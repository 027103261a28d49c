package com.brateto.filmpourtous.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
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
import androidx.compose.ui.semantics.LiveRegionMode
import androidx.compose.ui.semantics.liveRegion
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// Waiting panel: a spinner next to a title and a detail line, with an optional action below.
@Composable
fun WaitPanel(
    title: String,
    detail: String,
    modifier: Modifier = Modifier,
    action: (@Composable () -> Unit)? = null,
) {
    // Clip comes before background so the fill follows the rounded corners, and padding comes
    // after so the fill covers it.
    Row(
        verticalAlignment = Alignment.CenterVertically,
        modifier = modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(14.dp))
            .background(Fpt.paper2)
            .padding(Dim.s4)
            .semantics(mergeDescendants = true) {
                // Merging descendants makes screen readers treat the panel as one node, and the
                // polite live region announces title or detail changes without interrupting speech
                // in progress.
                liveRegion = LiveRegionMode.Polite
            },
    ) {
        Spinner()
        Spacer(Modifier.width(Dim.s3))
        // The weight gives the text the width left after the spinner, so long lines wrap.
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
            if (action != null) {
                // The negative offset draws the action Dim.s2 left of the text's start edge.
                Box(
                    modifier = Modifier.offset(x = -Dim.s2),
                    contentAlignment = Alignment.TopStart
                ) { action() }
            }
        }
    }
}
