/*
 * Stand-in for Firebase Remote Config, which no registry here serves. It serves the values of the
 * local properties file that the system property "remote.config" names, as the console would; with
 * no such file the fetch fails. A key it lacks gives Firebase's defaults: "" and false.
 */
package com.google.firebase.remoteconfig

import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import java.io.FileReader
import java.io.IOException
import java.util.Properties

class FirebaseRemoteConfig private constructor() {

    companion object {
        private val instance = FirebaseRemoteConfig()

        @JvmStatic
        fun getInstance() = instance
    }

    private var values = Properties()

    fun fetchAndActivate(): Task<Boolean> = try {
        val fetched = Properties()
        val file = System.getProperty("remote.config") ?: throw IOException("remote.config is not set")
        FileReader(file).use { fetched.load(it) }
        values = fetched
        Tasks.forResult(true)
    } catch (e: IOException) {
        Tasks.forException(e)
    }

    fun getString(key: String): String = values.getProperty(key, "")

    fun getBoolean(key: String) = getString(key).toBoolean()
}
