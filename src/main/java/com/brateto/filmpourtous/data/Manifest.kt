/*
 * Serializable chunk listing for one item; only size_bytes may be absent, then null.
 */
package com.brateto.filmpourtous.data

import kotlinx.serialization.Serializable

@Serializable
data class Manifest(
    val item_id: String,
    val status: String,
    val size_bytes: Long? = null,
    val chunk_bytes: Long,
    val complete: Boolean,
    val chunks: List<Chunk>,
)
