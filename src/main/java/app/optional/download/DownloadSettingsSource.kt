/*
 * Fetches the settings JSON over HTTP with 10-second connect and read timeouts and wraps it in
 * SettingsData. The URL comes from a system property, or a fixed default if the property is unset.
 * Any failure is logged and returned as null.
 */
package app.optional.download

import android.util.Log
import app.wrapper.news_common.settings_manager_v2.SettingsData
import app.wrapper.news_common.settings_manager_v2.SettingsSource
import org.json.JSONObject
import java.net.HttpURLConnection
import java.net.URL

/** Fetches the app settings JSON from the settings URL; null when that fails. */
class DownloadSettingsSource : SettingsSource {
    override fun request(): SettingsData? {
        // Read on every request, so tests can set the property before init and clear it
        // afterwards.
        val url = System.getProperty(URL_PROPERTY, DEFAULT_URL)
        return try {
            val connection = URL(url).openConnection() as HttpURLConnection
            connection.connectTimeout = TIMEOUT_MS
            connection.readTimeout = TIMEOUT_MS
            try {
                // Non-200 answers such as 404 become an exception, taking the same logged null
                // path; the settings test looks for "HTTP 404".
                if (connection.responseCode != HttpURLConnection.HTTP_OK) {
                    throw IllegalStateException("HTTP ${connection.responseCode}")
                }
                SettingsData(JSONObject(connection.inputStream.bufferedReader().use { it.readText() }))
            } finally {
                connection.disconnect()
            }
        } catch (e: Exception) {
            Log.e(TAG, "fetch settings from $url failed: $e")
            null
        }
    }

    companion object {
        const val TAG = "DownloadSettingsSource"
        /** The system property that points the settings at another server. */
        const val URL_PROPERTY = "download.settings.url"
        const val DEFAULT_URL = "https://settings.example/download/settings"
        private const val TIMEOUT_MS = 10_000
    }
}
