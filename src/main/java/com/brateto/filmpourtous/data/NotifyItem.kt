/*
 * Serializable notification entry with availability and delivery flags; season falls back to 0
 * when absent from decoded input.
 */
package com.brateto.filmpourtous.data

import kotlinx.serialization.Serializable

@Serializable
data class NotifyItem(
    val kind: String,
    val id: Int,
    val season: Int = 0,
    val title: String,
    val available: Boolean,
    val delivered: Boolean,
)
