package app.valbevo.data

import kotlinx.serialization.Serializable

/**
 * Every field has a default, so missing JSON keys still decode. phone carries the country code.
 */
@Serializable
data class UserDto(
    val name: String? = null,
    val phone: String? = null,
    val isGuest: Boolean = false,
    val subscription: SubDto? = null,
)
