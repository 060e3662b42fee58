/*
 * Adds bracket operators to SharedPreferences: prefs[key] = value stores a string with apply,
 * which writes to disk in the background, and a null value removes the key; prefs[key, default]
 * reads a string back.
 */
package com.ralridex.yankeecandle.extras

import android.content.Context
import android.content.SharedPreferences
import android.preference.PreferenceManager

object PreferenceHelper {

    fun defaultPrefs(context: Context): SharedPreferences = PreferenceManager.getDefaultSharedPreferences(context)

    operator fun SharedPreferences.set(key: String, value: String?) {
        edit().putString(key, value).apply()
    }

    operator fun SharedPreferences.get(key: String, defaultValue: String?): String? = getString(key, defaultValue)
}
