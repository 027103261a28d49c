/*
 * Serializable pair of card lists, films and series, both empty when missing.
 */
package com.brateto.filmpourtous.data

import kotlinx.serialization.Serializable

@Serializable
data class Home(val films: List<Card> = emptyList(), val series: List<Card> = emptyList())
