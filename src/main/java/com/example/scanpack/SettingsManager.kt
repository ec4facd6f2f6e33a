/*
 * Reads and writes the two settings in one private preferences file, fetched from the context on
 * each call, so every screen sees the same values.
 */
package com.example.scanpack

import android.content.Context

/** The server URL and the cloud storage switch, kept in the app's shared preferences. */
object SettingsManager {

    private fun prefs(context: Context) = context.getSharedPreferences("settings", Context.MODE_PRIVATE)

    // No default server: uploads wait until one is set on the settings screen.
    fun getServerUrl(context: Context): String = prefs(context).getString("server_url", "") ?: ""

    fun isCloudStorageEnabled(context: Context) = prefs(context).getBoolean("cloud_storage", false)

    fun saveSettings(context: Context, serverUrl: String, cloudStorage: Boolean) {
        // apply changes the values in memory at once and writes the file in the background.
        prefs(context).edit().putString("server_url", serverUrl).putBoolean("cloud_storage", cloudStorage).apply()
    }
}
