package com.brateto.filmpourtous.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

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
    // Status is matched as plain strings; any other value, including null, gives no icon and the
    // normal text colour.
    val dim = status == "missing" || status == "unreleased"
    // Selection wins over dimming, so a selected missing chip still shows white text on the dark
    // fill.
    val fg = when {
        selected -> Color.White
        dim      -> Fpt.ink3
        else     -> Fpt.ink2
    }
    // Clip comes before background and clickable so the fill and ripple follow the rounded
    // corners; padding comes after clickable so the padded area is tappable too.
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
        when (status) {
            "queued", "checking" -> {
                val c = if (selected) Color.White else Fpt.orange
                CircularProgressIndicator(modifier = Modifier.size(14.dp), color = c,
                    strokeWidth = 2.dp, trackColor = Color.Transparent)
                Spacer(Modifier.width(Dim.s2))
            }
            "available" -> {
                val c = if (selected) Fpt.orange else Fpt.orangeInk
                Ico(Icons.check, c, 16.dp)
                Spacer(Modifier.width(6.dp))
            }
            else -> {}
        }
        // Kept to one line, so a long label is cut rather than making the chip taller.
        Text(text, softWrap = false, maxLines = 1,
            style = Fpt.label.copy(color = fg, fontSize = 15.sp))
        if (note != null) {
            // The note uses the same colour as the label, so it dims along with it.
            Text(" · $note", softWrap = false, maxLines = 1,
                style = Fpt.label.copy(color = fg, fontSize = 13.sp,
                    fontWeight = FontWeight.SemiBold))
        }
    }
}
