package app.valbevo.data

import kotlinx.serialization.Serializable

/**
 * One page of history, oldest first; a missing list decodes as empty.
 */
@Serializable
data class MessagesPage(
    val messages: List<MessageDto> = emptyList(),
)
