package com.bytedance.ttgame.module.download.api

/** A copy of a task's DownloadStatusInfo, handed to the caller of queryDownloadInfo. */
data class DownloadData(
    val url: String?,
    val status: Int,
    val progress: Float,
    val currentUrl: String?,
    val filePath: String?,
    val fileName: String?,
    val errorCode: Int,
    val errorMsg: String?,
    val downloadedSize: Long,
    val totalSize: Long,
    val extraErrorCode: Int,
    val extraErrorMsg: String?
)
