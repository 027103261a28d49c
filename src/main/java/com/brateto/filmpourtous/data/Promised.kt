/*
 * Serializable holder of four nullable Int fields; each absent field decodes as null.
 */
package com.brateto.filmpourtous.data

import kotlinx.serialization.Serializable

@Serializable
data class Promised(
    val play_min: Int? = null,
    val ready_min: Int? = null,
    val server_play_min: Int? = null,
    val server_ready_min: Int? = null
)
