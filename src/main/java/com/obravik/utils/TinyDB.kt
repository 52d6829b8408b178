/*
 * A missing key reads as an empty string or false. Writes use apply, so they are saved in the
 * background while reads in the same process already see them.
 */
package com.obravik.utils

import android.content.Context

/** The app's small key-value store, kept in its SharedPreferences. */
class TinyDB(context: Context) {

    private val preferences = context.getSharedPreferences("tiny_db", Context.MODE_PRIVATE)

    fun getString(key: String): String = preferences.getString(key, "") ?: ""

    fun putString(key: String, value: String?) = preferences.edit().putString(key, value).apply()

    fun getBoolean(key: String): Boolean = preferences.getBoolean(key, false)

    fun putBoolean(key: String, value: Boolean) = preferences.edit().putBoolean(key, value).apply()
}
