/*
 * Holds a serializable list of remote requests with a ticket count.
 */
package com.brateto.filmpourtous.data

import kotlinx.serialization.Serializable

/**
 * Defaults make both fields optional when decoding.
 */
@Serializable
data class Requests(
    val requests: List<RemoteRequest> = emptyList(),
    val tickets: Int = 0,
)
