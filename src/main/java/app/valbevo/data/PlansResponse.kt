/*
 * Serializable wrapper for a plan list; an absent plans key decodes to an empty list.
 */
package app.valbevo.data

import kotlinx.serialization.Serializable

@Serializable
data class PlansResponse(
    val plans: List<PlanDto> = emptyList(),
)
