/*
 * Serializable queue state; ahead and eta_s default to zero when omitted.
 */
package com.brateto.filmpourtous.data

import kotlinx.serialization.Serializable

@Serializable
data class Queue(
    val ahead: Int = 0,
    val eta_s: Int = 0,
)
