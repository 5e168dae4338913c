// Stand-in for the app's settings manager (app.wrapper.news_common.settings_manager_v2), which is not
// served: per id, it asks a Settings' source on a background thread and tells each listener.
package app.wrapper.news_common.settings_manager_v2

import android.content.Context
import org.json.JSONObject
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import kotlin.concurrent.thread

class SettingsData(val appSettings: JSONObject)

interface SettingsUpdateListener {
    /** The fetched settings, or null when the fetch failed. */
    fun onSettingsUpdate(settingsData: SettingsData?)
}

/** Where settings come from: null when they could not be had. */
interface SettingsSource {
    fun request(): SettingsData?
}

class Settings private constructor(val context: Context?, val source: SettingsSource?) {
    class Builder {
        private var context: Context? = null
        private var source: SettingsSource? = null

        fun setContext(context: Context?) = apply { this.context = context }
        fun setSource(source: SettingsSource?) = apply { this.source = source }
        fun build() = Settings(context, source)
    }
}

class SettingsManager private constructor() {
    private val listeners = CopyOnWriteArrayList<SettingsUpdateListener>()
    @Volatile
    private var lazyConfig: (() -> Settings)? = null

    /** Setting it true fetches now, on a background thread, and tells the listeners added so far. */
    var autoRefresh: Boolean = false
        set(value) {
            field = value
            if (value) refresh()
        }

    fun setLazyConfig(config: () -> Settings) {
        lazyConfig = config
    }

    /** The flag is taken as given: this stand-in calls every listener on its refresh thread. */
    fun addListener(listener: SettingsUpdateListener, mainThread: Boolean) {
        listeners.add(listener)
    }

    fun removeListener(listener: SettingsUpdateListener) {
        listeners.remove(listener)
    }

    private fun refresh() {
        val targets = listeners.toList()
        val config = lazyConfig
        thread(isDaemon = true, name = "settings-refresh") {
            val data = try {
                config?.invoke()?.source?.request()
            } catch (e: Exception) {
                null
            }
            targets.forEach { it.onSettingsUpdate(data) }
        }
    }

    companion object {
        private val managers = ConcurrentHashMap<String, SettingsManager>()

        @JvmStatic
        fun get(id: String): SettingsManager = managers.getOrPut(id) { SettingsManager() }
    }
}
