package app.optional.download

/**
 * Served settings nest this key under gsdk_download_config, as DownloadSettingsTest shows.
 */
object DownloadConfigKeys {
    /** The key of the download pool size in the download settings. */
    @JvmStatic
    fun getDownloadingTaskCountKey(): String = "downloading_task_count_max"
}
