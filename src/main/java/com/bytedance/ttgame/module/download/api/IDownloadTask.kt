/*
 * One download's handle; in the service test, a second subscribe replaces the first listener.
 */
package com.bytedance.ttgame.module.download.api

interface IDownloadTask {
    fun start()
    fun pause()
    fun delete(deleteFile: Boolean)
    fun queryDownloadInfo(): DownloadStatusInfo?
    fun setThrottleNetSpeed(throttleNetSpeed: Long)
    fun subscribe(downloadListener: IDownloadListener)
}
