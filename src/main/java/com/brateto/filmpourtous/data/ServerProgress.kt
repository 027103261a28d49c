/*
 * Serializable progress snapshot whose property names are its serialized keys; missing fields
 * decode as zero or null.
 */
package com.brateto.filmpourtous.data

import kotlinx.serialization.Serializable

@Serializable
data class ServerProgress(
    val torrent_progress: Double = 0.0,
    val mb_per_s: Double? = null,
    val ready_min: Int? = null,
    val play_min: Int? = null,
)
