/*
 * Serializable data record for one titled item, with a kind, numeric id and optional year, poster
 * and estimate.
 */
package com.brateto.filmpourtous.data

import kotlinx.serialization.Serializable

/**
 * When decoding, fields absent from the input take their defaults, so status becomes "unknown".
 */
@Serializable
data class Card(
    val kind: String,
    val id: Int,
    val title: String,
    val year: String? = null,
    val poster: String? = null,
    val status: String = "unknown",
    val estimate: Estimate? = null,
)
