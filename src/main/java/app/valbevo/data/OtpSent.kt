/*
 * Serializable result of an OTP request; missing fields decode as false, zero or null.
 */
package app.valbevo.data

import kotlinx.serialization.Serializable

@Serializable data class OtpSent(val sent: Boolean = false, val expiresIn: Int = 0, val devOtp: String? = null)
