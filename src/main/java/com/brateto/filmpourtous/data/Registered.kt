/*
 * Serializable record of a device registration: id, token, ticket count, recovery flag.
 */
package com.brateto.filmpourtous.data

import kotlinx.serialization.Serializable

/**
 * A missing recovered field decodes as false.
 */
@Serializable
data class Registered(
    val device_id: String,
    val token: String,
    val tickets: Int,
    val recovered: Boolean = false,
)
