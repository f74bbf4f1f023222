/*
 * Serializable plan record; missing keys fall back to empty strings, zero price and days, no
 * benefits, or null subtitle and badge.
 */
package app.valbevo.data

import kotlinx.serialization.Serializable

@Serializable data class PlanDto(
    val code: String = "",
    val title: String = "",
    val subtitle: String? = null,
    val priceInr: Double = 0.0,
    val days: Int = 0,
    val benefits: List<String> = emptyList(),
    val badge: String? = null
)
