/*
 * Lets the game start, pause, resume, delete, query and throttle downloads by URL, and size the
 * download pool.
 */
package com.bytedance.ttgame.module.download.api

import android.content.Context
import com.bytedance.ttgame.core.SdkConfig

/** What the game's host app calls to download files. */
interface IDownloadService {
    fun initDownloadMonitor(context: Context?, sdkConfig: SdkConfig?)
    /**
     * The tests expect 0 for an accepted request.
     */
    fun startDownload(configInfo: DownloadConfig, callback: IDownloadListener?): Int
    fun pauseDownload(url: String): Int
    fun resumeDownload(url: String): Int
    fun deleteDownload(url: String): Int
    fun queryDownloadInfo(url: String): DownloadData?
    fun setDownlodingTaskCountMax(maxTaskCount: Int): Boolean
    fun getDownlodingTaskCountMax(): Int
    fun setThrottleNetSpeed(url: String, throttleNetSpeed: Long)
    fun obtainDownloadTask(downloadConfig: DownloadConfig): IDownloadTask
}
