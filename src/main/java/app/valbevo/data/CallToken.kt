/*
 * Holds a call's url, token, room and time allowance in seconds.
 */
package app.valbevo.data

import kotlinx.serialization.Serializable

/**
 * Every field has a default, so kotlinx decoding accepts input missing any key.
 */
@Serializable
data class CallToken(
    val url: String = "",
    val token: String = "",
    val room: String = "",
    val callLimitSeconds: Int = 300,
    val remainingSeconds: Int = 300,
    val unlimited: Boolean = false
)
