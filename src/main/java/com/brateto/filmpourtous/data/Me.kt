/*
 * Serializable device record with its id, ticket count and an optional update that decodes as null
 * when absent.
 */
package com.brateto.filmpourtous.data

import kotlinx.serialization.Serializable

@Serializable
data class Me(
    val device_id: String,
    val tickets: Int,
    val update: AppUpdate? = null,
)
