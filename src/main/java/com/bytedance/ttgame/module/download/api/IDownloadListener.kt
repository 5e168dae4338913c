package com.bytedance.ttgame.module.download.api

/** Implemented by the game; each callback gets the task's current state. */
interface IDownloadListener {
    /**
     * The example treats pause, delete, success and failure as ending a task's run.
     */
    fun onStart(info: DownloadStatusInfo)
    fun onProgress(info: DownloadStatusInfo)
    fun onPause(info: DownloadStatusInfo)
    fun onDelete(info: DownloadStatusInfo)
    fun onSuccess(info: DownloadStatusInfo)
    fun onFailed(info: DownloadStatusInfo)
}
