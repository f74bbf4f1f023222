/*
 * Bundles a chat's companion, mood, flags, counters and call limit into one serializable value.
 */
package app.valbevo.data

import kotlinx.serialization.Serializable

/**
 * Every property has a default, so fields missing when decoding take these values;
 * callLimitSeconds becomes 300 (five minutes).
 */
@Serializable
data class ChatState(
    val companion: CompanionDto = CompanionDto(),
    val mood: String? = null,
    val disappearing: Boolean = false,
    val messageCount: Int = 0,
    val greeting: String? = null,
    val callLimitSeconds: Int = 300,
)
