/*
 * Serializable message record whose fields all fall back to defaults.
 */
package app.valbevo.data

import kotlinx.serialization.Serializable

/**
 * Because every property has a default, decoding input that lacks a key uses that default instead
 * of failing.
 */
@Serializable
data class MessageDto(
    val mid: String = "",
    val cid: Long = 0,
    val sid: String = "user",
    val typ: Int = 1,
    val msg: String? = null,
    val sts: String = "SENT",
    val reaction: String? = null,
    val cTs: Long = 0,
    val data: MessageData? = null,
)
