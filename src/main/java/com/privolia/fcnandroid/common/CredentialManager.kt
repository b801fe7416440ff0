package com.privolia.fcnandroid.common

import android.content.Context
import android.content.SharedPreferences
import com.privolia.fcnandroid.R

object CredentialManager {
    /**
     * Stores the pair under the keys that the login screens read back and OptionsActivity removes.
     */
    fun savePassword(context: Context, sharedPref: SharedPreferences, username: String, password: String) {
        with(sharedPref.edit()) {
            putString(context.getString(R.string.preferences_saved_username_key), username)
            putString(context.getString(R.string.preferences_saved_password_key), password)
            apply()
        }
    }

    /**
     * The local check before a pair is saved: a username of 3 to 25 characters that starts with a
     * letter and holds only letters, digits, underscores and dashes, and a non-blank password.
     */
    fun credentialsValid(username: String, password: String): Boolean {
        return Regex("^[a-z][a-z0-9_-]{2,24}$", RegexOption.IGNORE_CASE).matches(username) &&
                password.isNotBlank()
    }
}
