package com.telvelin.aisongcheck

import android.content.Context
import android.content.SharedPreferences
import androidx.security.crypto.EncryptedSharedPreferences
import androidx.security.crypto.MasterKey

/** Holds the xAI API key, in Android Keystore-backed encryption where available. */
class Prefs(context: Context) {

    /**
     * Any Throwable, not only I/O errors, leads to the plain store. That store has a different
     * file name, so a key saved in one store is not seen in the other.
     */
    private val prefs: SharedPreferences = try {
        val key = MasterKey.Builder(context)
            .setKeyScheme(MasterKey.KeyScheme.AES256_GCM)
            .build()
        EncryptedSharedPreferences.create(
            context,
            "ai_check_secure",
            key,
            EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
            EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM,
        )
    } catch (t: Throwable) {
        // If the encrypted store can't be created, fall back to a plain private store.
        context.getSharedPreferences("ai_check", Context.MODE_PRIVATE)
    }

    /** The stored xAI API key, trimmed. */
    var apiKey: String
        get() = prefs.getString(KEY_API, "").orEmpty().trim()
        set(value) = prefs.edit().putString(KEY_API, value.trim()).apply()

    /**
     * The key counts as present only when it is longer than 7 characters after trimming. Shorter
     * values are treated as missing.
     */
    val hasApiKey: Boolean
        get() = apiKey.length > 7

    private companion object {
        const val KEY_API = "xai_api_key"
    }
}
