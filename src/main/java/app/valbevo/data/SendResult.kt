/*
 * Serializable pair of a message and an optional reply, which stays null when absent.
 */
package app.valbevo.data

import kotlinx.serialization.Serializable

@Serializable
data class SendResult(
    val message: MessageDto = MessageDto(),
    val reply: MessageDto? = null,
)
