/*
 * Groups these stored values into one kotlinx-serializable data class so they can be encoded and
 * decoded together.
 */
package com.brateto.filmpourtous.data

import kotlinx.serialization.Serializable

/**
 * Every property has a default, so decoding input that lacks a field fills in that default rather
 * than failing; a fresh instance holds defaults throughout.
 */
@Serializable data class Persisted(
    val token: String? = null,
    val deviceId: String? = null,
    val items: Map<String, LocalItem> = emptyMap(),
    val notified: Set<String> = emptySet(),
    val settings: Settings = Settings(),
    val rates: List<Double> = emptyList(),
    val tickets: Int? = null,
    val removed: Set<String> = emptySet(),
    val pmfAsked: Boolean = false,
    val watched70: Set<String> = emptySet(),
    val dismissedUpdate: Int = 0,
    val saved: List<SavedTitle> = emptyList(),
    val posters: Map<String, String> = emptyMap(),
    val inviteAsked: Boolean = false,
    val shareAskAt: Long = 0,
)
