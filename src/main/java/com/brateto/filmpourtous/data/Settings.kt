package com.brateto.filmpourtous.data

import kotlinx.serialization.Serializable

/**
 * Réglages des téléchargements. [paused] et [allowMetered] sont des ensembles d'identifiants de
 * demandes ; [wifiOnly] retient les téléchargements sur un réseau facturé.
 */
@Serializable
data class Settings(
    val paused: Set<String> = emptySet(),
    val allowMetered: Set<String> = emptySet(),
    val wifiOnly: Boolean = false,
)
