/*
 * Serializable access token, refresh token and user, each with a default when absent.
 */
package app.valbevo.data

import kotlinx.serialization.Serializable

@Serializable
data class AuthResponse(
    val accessToken: String = "",
    val refreshToken: String = "",
    val user: UserDto = UserDto()
)
