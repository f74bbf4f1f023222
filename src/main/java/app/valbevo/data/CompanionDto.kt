/*
 * Serializable companion record where every field has a default, so fields absent from input
 * decode to that default.
 */
package app.valbevo.data

import kotlinx.serialization.Serializable

@Serializable
data class CompanionDto(
    val id: Int = 1,
    val name: String = "AU",
    val tagline: String = "",
    val avatarUrl: String? = null,
    val voiceId: String? = null,
)
