/*
 * Serializable season record where only n is required; absent fields decode to "unknown", null, an
 * empty episode list or false.
 */
package com.brateto.filmpourtous.data

import kotlinx.serialization.Serializable

@Serializable
data class SeasonDetail(
    val n: Int,
    val status: String = "unknown",
    val estimate: Estimate? = null,
    val episodes: List<Episode> = emptyList(),
    val queue: Queue? = null,
    val airing: Boolean = false
)
