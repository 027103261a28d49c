/*
 * Holds one remote item as a serializable value type; when decoding with kotlinx.serialization,
 * only id is required.
 */
package com.brateto.filmpourtous.data

import kotlinx.serialization.Serializable

/**
 * Omitted keys take their defaults, for example status "waiting" and 0 for available_bytes.
 */
@Serializable
data class RemoteItem(
    val id: String,
    val episode: Int? = null,
    val label: String = "",
    val runtime_min: Int? = null,
    val status: String = "waiting",
    val size_bytes: Long? = null,
    val available_bytes: Long = 0,
    val chunks: Int = 0,
    val expired: Boolean = false,
)
