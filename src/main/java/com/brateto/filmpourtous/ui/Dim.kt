package com.brateto.filmpourtous.ui

import androidx.compose.ui.unit.dp

/**
 * touch and touchMain also set the Compact and Main button heights.
 */
object Dim {
    /** Minimum touch target. */
    val touch = 44.dp

    /** Height of the main action button. */
    val touchMain = 56.dp

    // Spacing scale.
    val s1 = 4.dp
    val s2 = 8.dp
    val s3 = 12.dp
    val s4 = 16.dp
    val s5 = 24.dp
}
