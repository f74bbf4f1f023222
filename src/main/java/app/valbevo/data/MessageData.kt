/*
 * Serializable message payload; absent fields decode as a null url, zero duration and an empty
 * waveform.
 */
package app.valbevo.data

import kotlinx.serialization.Serializable

@Serializable
data class MessageData(
    val url: String? = null,
    val duration: Int = 0,
    val waveform: List<Int> = emptyList(),
)
