package com.brateto.filmpourtous.data

import kotlinx.serialization.Serializable

/** Détail d'un titre. */
@Serializable
data class Detail(
    val kind: String,
    val id: Int,
    val title: String,
    val year: String? = null,
    val overview: String = "",
    val genres: List<String> = emptyList(),
    val poster: String? = null,
    val backdrop: String? = null,
    val runtime: Int? = null,
    val status: String = "unknown",
    val estimate: Estimate? = null,
    val seasons: List<SeasonRef> = emptyList(),
    val season: SeasonDetail? = null,
    val trailer: String? = null,
    val queue: Queue? = null,
)
