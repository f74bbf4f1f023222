package app.valbevo

import kotlinx.serialization.json.JsonObject

private class ConnectSocketFrame(private val model: AppViewModel, private val frame: JsonObject) {
    /**
     * Suspends until the view model has handled the whole frame.
     */
    suspend operator fun invoke() = model.handleFrame(frame)
}
