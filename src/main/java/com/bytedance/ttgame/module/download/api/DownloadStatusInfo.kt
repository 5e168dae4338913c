/*
 * Mutable state handed to each listener callback; Recorder copies it on every callback so events
 * keep that moment's values.
 */
package com.bytedance.ttgame.module.download.api

/** Status: 1 running, 2 succeeded, 3 failed, 4 paused, 5 deleted, 0 other. */
class DownloadStatusInfo {
    var url: String? = null
    var status: Int = 0
    var progress: Float = 0f
    var currentUrl: String? = null
    var filePath: String? = null
    var fileName: String? = null
    var errorCode: Int = 0
    var errorMsg: String? = null
    var downloadedSize: Long = 0
    var totalSize: Long = 0
    var extraErrorCode: Int = 0
    var extraErrorMsg: String? = null
}
