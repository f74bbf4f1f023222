/*
 * Keeps the access and refresh tokens and an onboarded flag as three keys in one private
 * SharedPreferences file named session. Every write uses commit, so the value is on disk before
 * the call returns and a relaunch straight after reads it.
 */
package app.valbevo.data

import android.content.Context

/**
 * Keeps the session tokens and the onboarded flag across launches, in the app's private storage.
 */
class TokenStore(context: Context) {
    private val prefs = context.getSharedPreferences("session", Context.MODE_PRIVATE)

    fun access(): String? = prefs.getString("access", null)

    fun onboarded(): Boolean = prefs.getBoolean("onboarded", false)

    fun setOnboarded() { prefs.edit().putBoolean("onboarded", true).commit() }

    fun save(access: String, refresh: String) {
        // Both tokens go in one edit, so they are stored together.
        prefs.edit().putString("access", access).putString("refresh", refresh).commit()
    }

    /** Drops the tokens only; the onboarded flag stays. */
    fun clearSession() { prefs.edit().remove("access").remove("refresh").commit() }

    /** Wipes everything, the onboarded flag too. */
    fun clear() { prefs.edit().clear().commit() }
}
