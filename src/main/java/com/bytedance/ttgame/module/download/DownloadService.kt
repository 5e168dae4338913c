/*
 * Connects the SDK's download interface to a downloader library, keeping one cached task object
 * per download id. initDownloadMonitor is meant to run first: it stores the context, gives the
 * monitor manager environment info, registers a settings listener that fires once, sets up the
 * downloader's HTTP stack and applies the concurrency cap. Each URL-only operation builds a
 * DownloadConfig and resolves its task through obtainDownloadTask. Remote settings and
 * setDownlodingTaskCountMax both resize the executor returned by b.p() through the shared
 * downloadingTaskCountMax value.
 */
package com.bytedance.ttgame.module.download

import android.content.Context
import android.text.TextUtils
import android.util.Log
import app.base.StorageUtils
import app.optional.download.DownloadConfigKeys
import app.optional.download.DownloadEnvInfo
import app.optional.download.DownloadMonitorManager
import app.optional.download.DownloadReporter.DownloadUtils
import app.optional.download.DownloadSettingsSource
import app.optional.download.DownloadTaskImpl
import app.optional.download.HttpStreamDownloader
import app.wrapper.news_common.settings_manager_v2.Settings
import app.wrapper.news_common.settings_manager_v2.SettingsData
import app.wrapper.news_common.settings_manager_v2.SettingsManager
import app.wrapper.news_common.settings_manager_v2.SettingsUpdateListener
import com.bytedance.ttgame.core.SdkConfig
import com.bytedance.ttgame.framework.module.spi.ModuleManager
import com.bytedance.ttgame.framework.module.util.isI18nFlavor
import com.bytedance.ttgame.main.internal.IMainInternalService
import com.bytedance.ttgame.module.download.api.DownloadConfig
import com.bytedance.ttgame.module.download.api.DownloadData
import com.bytedance.ttgame.module.download.api.IDownloadListener
import com.bytedance.ttgame.module.download.api.IDownloadService
import com.bytedance.ttgame.module.download.api.IDownloadTask
import com.bytedance.ttgame.sdk.module.utils.I18nUtils
import com.ss.android.socialbase.downloader.d.ae
import com.ss.android.socialbase.downloader.downloader.b
import com.ss.android.socialbase.downloader.downloader.g_2
import com.ss.android.socialbase.downloader.downloader.h
import org.json.JSONObject
import timber.log.Timber
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.ThreadPoolExecutor
import java.util.concurrent.atomic.AtomicInteger

class DownloadService : IDownloadService {

    companion object {
        const val TAG = "DownloadService"
        const val SETTINGS_ID = "gsdk_download_config"
        const val AMERICA_DOMAIN = "monitor.us.example"
        const val SINGAPORE_DOMAIN = "monitor.sg.example"
    }

    private var mContext: Context? = null

    private var mIndividualManager: SettingsManager? = null

    /**
     * Concurrency cap, starting at 5. setDownlodingTaskCountMax keeps it within 1..20.
     */
    private val downloadingTaskCountMax = AtomicInteger(5)

    // 以下载id为key缓存DownloadTask，实例不会被清除
    private val mDownloadTaskMap: ConcurrentHashMap<Int, IDownloadTask> = ConcurrentHashMap()

    /**
     * Every path removes this listener: a null update, a completed update, or one whose exception
     * was caught. So only the first callback applies settings.
     */
    private val mSettingsUpdateListener: SettingsUpdateListener = object : SettingsUpdateListener {
        override fun onSettingsUpdate(settingsData: SettingsData?) {
            if (settingsData == null) {
                Log.e(TAG, "get download settings failed, settingsData is null")
                mIndividualManager?.removeListener(this)
                return
            }
            try {
                // A missing config key gives an empty object, so the monitor defaults below are
                // still sent.
                val downloadSettings: JSONObject = settingsData.appSettings.optJSONObject(SETTINGS_ID) ?: JSONObject()
                // 开启download的monitor相关配置
                downloadSettings.putSetting("setting_tag", "GSDK")
                downloadSettings.putSetting("monitor_download_connect", 1)
                downloadSettings.putSetting("monitor_download_io", 1)
                downloadSettings.putSetting("download_failed_check_net", 1)
                Log.i(TAG, "onSettingsUpdate, downloadSettings = $downloadSettings")
                b.a(DownloadSettingsHolder(downloadSettings))
                // Uses 5 when the key is missing. A remote value of 50 is clamped to 20 by the
                // setter.
                val downloadingTaskCount =
                    downloadSettings.optInt(DownloadConfigKeys.getDownloadingTaskCountKey(), 5)
                setDownlodingTaskCountMax(downloadingTaskCount)
            } catch (e: Exception) {
                Log.e(TAG, "catch JSONException, error message is ${e.message}")
            }
            mIndividualManager?.removeListener(this)
        }
    }

    /**
     * Exposes the settings JSON through the ae interface, whose a() returns it unchanged.
     */
    private class DownloadSettingsHolder(
        private val settings: JSONObject
    ) : ae {

        override fun a() = settings
    }

    /**
     * 初始化下载监控
     */
    override fun initDownloadMonitor(context: Context?, sdkConfig: SdkConfig?) {
        // URL-only operations below do nothing while this context is null.
        mContext = context
        DownloadMonitorManager.getInstance()
            .setEnvInfo(DownloadEnvInfoImpl(context, sdkConfig))
        mIndividualManager = SettingsManager.get(SETTINGS_ID)
        mIndividualManager?.let { settingsManager ->
            settingsManager.setLazyConfig { Settings.Builder().setContext(context).setSource(DownloadSettingsSource()).build() }
            settingsManager.addListener(mSettingsUpdateListener, true)
            settingsManager.autoRefresh = true
        }

        // 设置下载http库
        g_2.a(h(context)
            .a(DownloadMonitorManager.getInstance())
            .a(HttpStreamDownloader()))
        // Reapplies the stored cap, 5 unless a settings update already changed it, to the executor
        // once the downloader is configured.
        setDownlodingTaskCountMax(downloadingTaskCountMax.get())
    }

    private fun JSONObject.putSetting(tag: String, value: Any) {
        if (!has(tag)) put(tag, value)
    }

    /**
     * If initDownloadMonitor never ran, the caller's context is adopted so that later URL-only
     * calls can work. The method returns 0 in every case.
     */
    override fun startDownload(configInfo: DownloadConfig, callback: IDownloadListener?): Int {
        if (mContext == null) {
            mContext = configInfo.context
        }
        obtainDownloadTask(configInfo).let { task ->
            callback?.let { task.subscribe(it) }
            task.start()
        }
        return 0
    }

    /**
     * The config is built from the URL alone. The task id is therefore computed from the URL and
     * the default download path, not from any custom taskKey or filePath given at start. If no
     * cached task matches, a new one is created and cached before the pause.
     */
    override fun pauseDownload(url: String): Int {
        mContext?.let { context ->
            DownloadConfig.Builder(context, url).build().let {
                obtainDownloadTask(it).also { downloadTask ->
                    downloadTask.pause()
                }
            }
        }
        return 0
    }

    /**
     * Resuming calls start() on the same cached instance that startDownload used for the same id.
     */
    override fun resumeDownload(url: String): Int {
        mContext?.let { context ->
            DownloadConfig.Builder(context, url).build().let {
                obtainDownloadTask(it).also { downloadTask ->
                    downloadTask.start()
                }
            }
        }
        return 0
    }

    /**
     * The task is deleted with true, but its object stays in mDownloadTaskMap.
     */
    override fun deleteDownload(url: String) : Int {
        mContext?.let { context ->
            DownloadConfig.Builder(context, url).build().let {
                obtainDownloadTask(it).also { downloadTask ->
                    downloadTask.delete(true)
                }
            }
        }
        return 0
    }

    /**
     * Returns null only when no context is known. Otherwise the status of the resolved task is
     * converted.
     */
    override fun queryDownloadInfo(url: String): DownloadData? {
        mContext?.let { context ->
            DownloadConfig.Builder(context, url).build().let {
                obtainDownloadTask(it).queryDownloadInfo().let { downloadStatusInfo ->
                    return DownloadUtils.toDownloadData(downloadStatusInfo)
                }
            }
        }
        return null
    }

    override fun setDownlodingTaskCountMax(maxTaskCount: Int): Boolean {
        // Clamping examples: 0 becomes 1, 30 becomes 20, 8 stays 8. The log shows the requested
        // value, not the clamped one.
        val desiredMaxTaskCount = maxTaskCount.coerceAtLeast(1).coerceAtMost(20)
        downloadingTaskCountMax.set(desiredMaxTaskCount)
        Timber.tag(TAG).i("setDownloadingTaskCountMax $maxTaskCount")
        try {
            // If b.p() is not a ThreadPoolExecutor, only the stored cap changes. The method
            // returns true even when resizing throws.
            val service = b.p()
            if (service is ThreadPoolExecutor) {
                val taskCountMax = downloadingTaskCountMax.get()
                // The JDK refuses a core size above the maximum, so a raise lifts the maximum first.
                service.maximumPoolSize = maxOf(taskCountMax, service.maximumPoolSize)
                // Both sizes end equal to the cap. Shrinking 10 to 3: max stays 10, core becomes
                // 3, then max becomes 3. Raising 5 to 8: max becomes 8, then core 8, then max 8.
                service.corePoolSize = taskCountMax
                service.maximumPoolSize = taskCountMax
            }
        } catch (e: Exception) {
            Timber.tag(TAG).e("catch Exception, error message is ${e.message}")
        }
        return true
    }

    /**
     * After a successful set, corePoolSize equals the cap. Otherwise the stored value is reported.
     */
    override fun getDownlodingTaskCountMax(): Int {
        val service = b.p()
        return if (service is ThreadPoolExecutor) {
            service.corePoolSize
        } else {
            downloadingTaskCountMax.get()
        }
    }

    /**
     * The throttle goes to the cached task resolved from the URL with the default path.
     */
    override fun setThrottleNetSpeed(url: String, throttleNetSpeed: Long) {
        mContext?.let { context ->
            DownloadConfig.Builder(context, url).build().let {
                obtainDownloadTask(it).setThrottleNetSpeed(throttleNetSpeed)
            }
        }
    }

    /**
     * Only this method writes to mDownloadTaskMap, and it only inserts DownloadTaskImpl, so the
     * cast below holds. A cached task gets the newest config. A new task is created and cached on
     * the first lookup of an id.
     */
    override fun obtainDownloadTask(downloadConfig: DownloadConfig): IDownloadTask {
        return downloadConfig.let {
                var path: String? = it.filePath
                // A null or empty path falls back to the default download path for the context.
                if (TextUtils.isEmpty(path)) {
                    path = DownloadUtils.getDefaultDownloadPath(it.context)
                }
                // An empty taskKey falls back to the URL. Two configs with the same key and path
                // therefore share one task.
                val taskKey = if (TextUtils.isEmpty(it.taskKey)) it.url else it.taskKey
                val taskId = g_2.a(it.context).a(taskKey, path)
                mDownloadTaskMap[taskId]?.also { downloadTask ->
                    (downloadTask as DownloadTaskImpl).setDownloadConfig(it)
                } ?: DownloadTaskImpl(it, taskId).also { downloadTask ->
                    mDownloadTaskMap[taskId] = downloadTask
                }
            }
    }

    /**
     * Supplies the monitor manager with context, storage, region and identity values. Null inputs
     * produce empty strings instead of failures.
     */
    private class DownloadEnvInfoImpl(
        private val appContext: Context?,
        private val sdkConfig: SdkConfig?
    ) : DownloadEnvInfo {
        override fun getFreeSpace(): Long {
            return StorageUtils.getAvailableBytes(appContext)
        }

        override fun isI18n(): Boolean {
            return  isI18nFlavor()
        }

        /**
         * Returns null for non-international flavors. International builds get the America domain
         * or, in every other region, the Singapore one.
         */
        override fun getMonitorDomains(): Array<String>? {
            if (isI18nFlavor()) {
                if (I18nUtils.isAmerica()) {
                    return arrayOf(AMERICA_DOMAIN)
                } else {
                    return arrayOf(SINGAPORE_DOMAIN)
                }
            }
            return null
        }

        override fun getDeviceId2(): String {
            // The !! throws if IMainInternalService is not registered with ModuleManager.
            val api = ModuleManager.getService(IMainInternalService::class.java)!!
            return api.deviceId
        }

        override fun getContext(): Context? {
            return appContext
        }

        override fun getAppId(): String {
            // Returns an empty string when no SdkConfig was given. getPackageName does the same.
            return sdkConfig?.appId ?: ""
        }

        override fun getSdkName(): String {
            return "GSDK"
        }

        override fun getPackageName(): String {
            return sdkConfig?.packageName ?: ""
        }
    }

}
