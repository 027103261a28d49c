/*
 * Holds one remote request record for kotlinx.serialization, with its status, optional failure and
 * size, artwork links and nested items.
 */
package com.brateto.filmpourtous.data

import kotlinx.serialization.Serializable

/**
 * Serialized keys are the snake_case property names; decoding fails without id, kind, tmdb_id,
 * title and status, while absent defaulted fields take their defaults.
 */
@Serializable
data class RemoteRequest(
    val id: String,
    val kind: String,
    val tmdb_id: Int,
    val season: Int? = null,
    val title: String,
    val status: String,
    val failure: String? = null,
    val size_bytes: Long? = null,
    val server: ServerProgress = ServerProgress(),
    val items: List<RemoteItem> = emptyList(),
    val poster: String? = null,
    val backdrop: String? = null,
    val created_at: String? = null,
    val promised: Promised = Promised(),
)
