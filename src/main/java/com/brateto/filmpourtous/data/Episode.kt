/*
 * Serializable episode record; runtime and still decode as null when missing from input.
 */
package com.brateto.filmpourtous.data

import kotlinx.serialization.Serializable

@Serializable
data class Episode(
    val n: Int,
    val name: String,
    val runtime: Int? = null,
    val still: String? = null,
)
