/*
 * Serializable referral data: code and link are required, and every other field takes its default
 * when absent, such as reward 2 and monthly_cap 10.
 */
package com.brateto.filmpourtous.data

import kotlinx.serialization.Serializable

@Serializable
data class Referral(
    val code: String,
    val link: String,
    val reward: Int = 2,
    val monthly_cap: Int = 10,
    val earned_this_month: Int = 0,
    val friends_joined: Int = 0,
    val friends_active: Int = 0,
    val referred: Boolean = false,
    val can_claim: Boolean = false,
)
