/*
 * Serializable record of four counts, each decoding as zero when its key is missing.
 */
package com.brateto.filmpourtous.data

import kotlinx.serialization.Serializable

@Serializable
data class Estimate(
    val play_min: Int = 0, val ready_min: Int = 0,
    val bytes: Long = 0, val first_item_bytes: Long = 0,
)
