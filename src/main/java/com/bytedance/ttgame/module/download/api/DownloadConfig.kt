/*
 * Holds one download's request. The context and URL are fixed when it is made; every other field
 * starts null, zero or false and changes only through Builder, whose setters each return the
 * builder for chaining.
 */
package com.bytedance.ttgame.module.download.api

import android.content.Context

class DownloadConfig private constructor(val context: Context?, val url: String) {
    var filePath: String? = null
        private set
    var fileName: String? = null
        private set
    var taskKey: String? = null
        private set
    /**
     * Backup URLs; the service test expects one to be used when the main URL fails.
     */
    var urlList: List<String>? = null
        private set
    var md5Value: String? = null
        private set
    var expectFileLength: Long = 0
        private set
    var onlyWifi: Boolean = false
        private set
    /**
     * Bytes per second; the tests use 0 for an unthrottled download and 20 000 or 50 000 to slow
     * it.
     */
    var throttleNetSpeed: Long = 0
        private set
    var preCheckFileLength: Boolean = false
        private set

    class Builder(context: Context?, url: String) {
        /**
         * Setters write straight into this one instance, which build returns as it is.
         */
        private val config = DownloadConfig(context, url)

        fun setFilePath(filePath: String?) = apply { config.filePath = filePath }
        fun setFileName(fileName: String?) = apply { config.fileName = fileName }
        fun setTaskKey(taskKey: String?) = apply { config.taskKey = taskKey }
        fun setUrlList(urlList: List<String>?) = apply { config.urlList = urlList }
        fun setMd5Value(md5Value: String?) = apply { config.md5Value = md5Value }
        fun setExpectFileLength(length: Long) = apply { config.expectFileLength = length }
        fun setOnlyWifi(onlyWifi: Boolean) = apply { config.onlyWifi = onlyWifi }
        fun setThrottleNetSpeed(bytesPerSecond: Long) = apply { config.throttleNetSpeed = bytesPerSecond }
        fun setPreCheckFileLength(check: Boolean) = apply { config.preCheckFileLength = check }
        fun build(): DownloadConfig = config
    }
}
