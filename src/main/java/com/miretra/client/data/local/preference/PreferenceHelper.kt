package com.miretra.client.data.local.preference

import android.content.Context
import android.content.SharedPreferences
import android.preference.PreferenceManager

object PreferenceHelper {

    fun defaultPrefs(context: Context): SharedPreferences = PreferenceManager.getDefaultSharedPreferences(context)

    /**
     * Stores a String, Int or Boolean under the key.
     */
    fun set(prefs: SharedPreferences, key: String, value: Any) {
        val editor = prefs.edit()
        when (value) {
            is String -> editor.putString(key, value)
            is Int -> editor.putInt(key, value)
            is Boolean -> editor.putBoolean(key, value)
            else -> throw UnsupportedOperationException("Not supported: $key")
        }
        editor.apply()
    }

    /**
     * Reads the key with the type of the default, which is returned when the key is absent.
     */
    @Suppress("UNCHECKED_CAST")
    fun <T> get(prefs: SharedPreferences, key: String, defaultValue: T): T = when (defaultValue) {
        is String -> prefs.getString(key, defaultValue)
        is Int -> prefs.getInt(key, defaultValue)
        is Boolean -> prefs.getBoolean(key, defaultValue)
        else -> throw UnsupportedOperationException("Not supported: $key")
    } as T
}
