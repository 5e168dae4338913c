package app.optional.download

import android.content.Context

/** The app's environment that DownloadMonitorManager adds to each monitor event. */
interface DownloadEnvInfo {
    fun getFreeSpace(): Long
    fun isI18n(): Boolean
    /**
     * May return null; the monitor then logs domains=null.
     */
    fun getMonitorDomains(): Array<String>?
    fun getDeviceId2(): String
    fun getContext(): Context?
    fun getAppId(): String
    fun getSdkName(): String
    fun getPackageName(): String
}
