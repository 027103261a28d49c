package com.brateto.filmpourtous.data

import kotlinx.serialization.Serializable

/**
 * Un contenu téléchargé (une entrée de la vidéothèque locale), suivi par chunks.
 */
@Serializable
data class LocalItem(
    val itemId: String,
    val requestId: String,
    val title: String,
    /** Libellé, vide par défaut. */
    val label: String = "",
    val runtimeMin: Int? = null,
    val sizeBytes: Long = 0L,
    val chunkBytes: Long = 0L,
    /** Préfixe contigu, en octets. */
    val contiguousBytes: Long = 0L,
    val doneChunks: Set<Int> = emptySet(),
    val complete: Boolean = false,
    val reportedDone: Boolean = false,
    val positionMs: Long = 0L,
    val watchedMax: Float = 0f,
    val position: Int = 0,
    val expired: Boolean = false,
)
