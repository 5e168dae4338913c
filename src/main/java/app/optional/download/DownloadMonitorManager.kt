package app.optional.download

import android.util.Log
import com.ss.android.socialbase.downloader.d.af
import org.json.JSONObject

/**
 * The downloader's monitor. Each event gets the app's environment (app id, device id, sdk name,
 * package name, free space, i18n) and is written to the log under [TAG], with the monitor domains
 * it is meant for. No monitor upload service is bundled with this module, so nothing is sent.
 */
class DownloadMonitorManager private constructor() : af {
    /**
     * a() reads this without a lock; volatile makes a set from another thread visible.
     */
    @Volatile
    private var envInfo: DownloadEnvInfo? = null

    fun setEnvInfo(envInfo: DownloadEnvInfo?) {
        this.envInfo = envInfo
    }

    override fun a(event: String, data: JSONObject) {
        // Reading it once keeps the fields and the domains from the same env, even if it is
        // replaced meanwhile.
        val env = envInfo
        if (env != null) {
            // This adds to the caller's object, which is what gets logged.
            data.put("app_id", env.getAppId())
                .put("device_id", env.getDeviceId2())
                .put("sdk_name", env.getSdkName())
                .put("package_name", env.getPackageName())
                .put("free_space", env.getFreeSpace())
                .put("is_i18n", env.isI18n())
        }
        // Domains are joined without spaces so a reader can take the token up to the first space.
        // The JSON comes last.
        Log.i(TAG, "$event domains=${env?.getMonitorDomains()?.joinToString(",")} $data")
    }

    companion object {
        const val TAG = "DownloadMonitor"
        /**
         * There is one instance, so setEnvInfo applies to every event.
         */
        private val instance = DownloadMonitorManager()

        @JvmStatic
        fun getInstance(): DownloadMonitorManager = instance
    }
}
