package com.brateto.filmpourtous.data

import kotlinx.serialization.Serializable

/** Saved films/series. */
@Serializable
data class SavedTitle(
    val kind: String,
    val id: Int,
    val title: String,
    val year: String? = null,
    val poster: String? = null,
    val addedAt: Long = 0L,
)
