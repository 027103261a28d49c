package com.brateto.filmpourtous.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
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
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.semantics.LiveRegionMode
import androidx.compose.ui.semantics.liveRegion
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp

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
    val rowModifier = modifier
        .fillMaxWidth()
        .heightIn(min = 52.dp)
        .clip(RoundedCornerShape(14.dp))
        .background(Color(0xFF221C17))
        .padding(start = Dim.s4, top = Dim.s1, end = 6.dp, bottom = Dim.s1)
        .semantics(mergeDescendants = true) { liveRegion = LiveRegionMode.Polite }

    val body: @Composable RowScope.() -> Unit = {
        if (error) {
            Box(Modifier.size(8.dp).clip(CircleShape).background(Color(0xFFFF6B5E)))
            Spacer(Modifier.width(Dim.s3))
        }
        Text(
            text,
            modifier = Modifier.weight(1f).padding(vertical = Dim.s2),
            style = Fpt.body.copy(color = Color.White),
        )
    }

    val actionSlot: @Composable () -> Unit = {
        if (action != null && onAction != null) {
            TextAction(action, color = Color(0xFFFF9A57), onClick = onAction)
        }
    }

    // Above 1.15 font scale the action moves under the text instead of beside it; at 1.3 it is
    // stacked, at 1.0 it shares the row.
    if (LocalDensity.current.fontScale > 1.15f) {
        Column(
            modifier = rowModifier,
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            // body is a RowScope lambda, since Text needs weight(1f), so the stacked layout still
            // needs this inner Row.
            Row(
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.Start,
            ) { body() }
            Box(Modifier.align(Alignment.End)) { actionSlot() }
        }
    } else {
        Row(
            modifier = rowModifier,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The text's weight(1f) takes the spare width, which keeps the action at the row's
            // end.
            body()
            actionSlot()
        }
    }
}
