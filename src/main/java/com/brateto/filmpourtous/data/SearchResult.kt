/*
 * Serializable search response; a missing results field decodes as an empty list.
 */
package com.brateto.filmpourtous.data

import kotlinx.serialization.Serializable

@Serializable
data class SearchResult(
    val results: List<Card> = emptyList()
)
