/*
 * Holds a serializable update record whose snake_case property names are also its serialized keys.
 */
package com.brateto.filmpourtous.data

import kotlinx.serialization.Serializable

@Serializable
data class AppUpdate(val version_code: Int, val version_name: String, val url: String)
