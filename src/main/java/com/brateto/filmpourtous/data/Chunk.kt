/*
 * Serializable record pairing a number n with a URL and a byte count held as a Long.
 */
package com.brateto.filmpourtous.data

import kotlinx.serialization.Serializable

@Serializable
data class Chunk(val n: Int, val url: String, val bytes: Long)
