/*
 * Serializable status record; missing fields decode as status "NONE", no expiresAt, autoRenew
 * false.
 */
package app.valbevo.data

import kotlinx.serialization.Serializable

@Serializable
data class SubDto(
    val status: String = "NONE",
    val expiresAt: String? = null,
    val autoRenew: Boolean = false,
)
