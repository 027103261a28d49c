/*
 * Holds a serializable cancellation result: a refunded flag and an integer tickets count.
 */
package com.brateto.filmpourtous.data

import kotlinx.serialization.Serializable

@Serializable
data class Cancelled(val refunded: Boolean, val tickets: Int)
