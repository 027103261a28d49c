package com.brateto.filmpourtous.ui

import androidx.compose.animation.animateContentSize
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.size
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

@Composable
fun ExpandableText(text: String, style: TextStyle, modifier: Modifier = Modifier, collapsedLines: Int = 3) {
    // Keyed on text, so new text starts collapsed; it also survives configuration changes.
    var expanded by rememberSaveable(text) { mutableStateOf(false) }
    // Whether the collapsed text overflows its line limit
    var cut by remember(text) { mutableStateOf(false) }
    Column(modifier.animateContentSize(), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
        // Overflow is recorded only while collapsed, because with unlimited lines nothing
        // overflows and cut would turn false, hiding the button.
        Text(
            text,
            style = style,
            maxLines = if (expanded) Int.MAX_VALUE else collapsedLines,
            overflow = TextOverflow.Ellipsis,
            onTextLayout = { if (!expanded) cut = it.hasVisualOverflow },
        )
        // The button shows when collapsed text overflowed or the text is open, so an expanded
        // block can always be folded back.
        if (cut || expanded) {
            val label = if (expanded) "Voir moins" else "Voir plus"
            TextAction(label, Modifier.offset(x = -Dim.s2)) { expanded = !expanded }
        }
    }
}

@Composable
fun Spinner(size: Dp = 28.dp) {
    CircularProgressIndicator(
        Modifier.size(size),
        color = Fpt.orange,
        trackColor = Fpt.line,
        strokeWidth = 3.dp,
    )
}
