package com.brateto.filmpourtous.ui

import androidx.compose.ui.graphics.Color

// One spark: direction, speed, size, colour and spin.
internal class Spark(val angle: Float, val speed: Float, val size: Float, val color: Color, val spin: Float)
