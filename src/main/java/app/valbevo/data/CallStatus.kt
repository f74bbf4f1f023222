/*
 * Serializable call-time quota in seconds, defaulting to 300 allowed, none used and 300 remaining.
 */
package app.valbevo.data

import kotlinx.serialization.Serializable

@Serializable
data class CallStatus(
    val callLimitSeconds: Int = 300,
    val usedSeconds: Int = 0,
    val remainingSeconds: Int = 300,
    val unlimited: Boolean = false
)
