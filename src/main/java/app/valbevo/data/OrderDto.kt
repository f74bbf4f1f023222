package app.valbevo.data

import kotlinx.serialization.Serializable

/**
 * A payment order, verified later by its id.
 */
@Serializable
data class OrderDto(
    val orderId: String = "",
)
