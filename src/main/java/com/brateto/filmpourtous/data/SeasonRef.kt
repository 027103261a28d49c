/*
 * Serializable season reference; if status or airing is missing from the input, it decodes as
 * "unknown" or false.
 */
package com.brateto.filmpourtous.data

import kotlinx.serialization.Serializable

@Serializable
data class SeasonRef(
    val n: Int,
    val status: String = "unknown",
    val airing: Boolean = false,
)
