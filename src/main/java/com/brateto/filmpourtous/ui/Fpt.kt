/*
 * Gathers the app's colours, font families and text styles in one singleton so screens share one
 * look. Colours are ARGB literals whose leading FF byte makes each one fully opaque. The font
 * families come straight from Fonts. Each TextStyle is built from the colour and font values
 * declared above it.
 */
package com.brateto.filmpourtous.ui

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

import com.brateto.filmpourtous.platform.Fonts

// App palette, font families and text styles.
object Fpt {
    val orange = Color(0xFFFF5F00)
    val orangePress = Color(0xFFE85400)
    val orangeInk = Color(0xFFB23C00)
    val orange50 = Color(0xFFFFF3EA)
    val ink = Color(0xFF17120E)
    val ink2 = Color(0xFF4A423B)
    val ink3 = Color(0xFF71675E)
    val line = Color(0xFFECE5DD)
    val paper = Color(0xFFFFFFFF)
    val paper2 = Color(0xFFF6F1EB)
    val night = Color(0xFF0D0A08)
    val danger = Color(0xFFB3261E)
    val clay = Color(0xFF9A4A2C)

    val display = Fonts.display

    val ui = Fonts.ui

    val mono = Fonts.mono

    /**
     * Line height equals font size for both titles, so wrapped title lines sit tight with no extra
     * leading.
     */
    val screenTitle = TextStyle(color = ink, fontSize = 30.sp, fontWeight = FontWeight.Black, fontFamily = display, lineHeight = 30.sp)
    val title = TextStyle(color = ink, fontSize = 34.sp, fontWeight = FontWeight.Black, fontFamily = display, lineHeight = 34.sp)
    val row = TextStyle(color = ink, fontSize = 19.sp, fontWeight = FontWeight.ExtraBold, fontFamily = display)
    val body = TextStyle(color = ink2, fontSize = 15.sp, fontFamily = ui, lineHeight = 22.sp)
    val meta = TextStyle(color = ink3, fontSize = 14.sp, fontFamily = ui)
    val label = TextStyle(color = ink, fontSize = 16.sp, fontWeight = FontWeight.Bold, fontFamily = ui)
    /**
     * The colour is left unspecified, so the caller or the enclosing style must supply the stamp's
     * colour.
     */
    val stamp = TextStyle(color = Color.Unspecified, fontSize = 12.sp, fontWeight = FontWeight.SemiBold, fontFamily = mono)
}
