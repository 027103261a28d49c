package com.brateto.filmpourtous.ui

import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

// Button heights:
//   Main    = 56dp
//   Std     = 48dp
//   Compact = 44dp
enum class BtnSize(val h: Dp) { Main(Dim.touchMain), Std(48.dp), Compact(Dim.touch) }
