/*
 * Builds three Compose font families from bundled font files, each file mapped to the weight it
 * serves.
 */
package com.brateto.filmpourtous.platform

import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.platform.Font

/**
 * Polices embarquées dans les ressources (font/) :
 * Archivo (affichage), Figtree (interface), IBM Plex Mono (mono).
 */
object Fonts {
    val display = FontFamily(
        Font("font/archivo_900_75.ttf", FontWeight.Black),
        Font("font/archivo_800_85.ttf", FontWeight.ExtraBold),
    )
    val ui = FontFamily(
        Font("font/figtree_400.ttf", FontWeight.Normal),
        Font("font/figtree_500.ttf", FontWeight.Medium),
        Font("font/figtree_600.ttf", FontWeight.SemiBold),
        Font("font/figtree_700.ttf", FontWeight.Bold),
    )
    /**
     * Only SemiBold is bundled here, so any other weight asked of this family falls back to that
     * single file.
     */
    val mono = FontFamily(
        Font("font/plexmono_semibold.ttf", FontWeight.SemiBold),
    )
}
