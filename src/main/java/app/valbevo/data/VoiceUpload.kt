package app.valbevo.data

import kotlinx.serialization.Serializable

/**
 * Where the backend keeps an uploaded voice note; a relative url is served by the backend.
 */
@Serializable
data class VoiceUpload(
    val url: String = "",
)
