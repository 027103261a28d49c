/*
 * Serializable list of NotifyItem entries; absent items decode as empty.
 */
package com.brateto.filmpourtous.data

import kotlinx.serialization.Serializable

@Serializable
data class NotifyList(val items: List<NotifyItem> = emptyList())
