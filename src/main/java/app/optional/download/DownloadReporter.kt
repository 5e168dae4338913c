/*
 * Converts between the downloader's values and this module's API: status numbers, failure kinds,
 * the default folder and copies of task state. It also reports finished downloads to the monitor
 * singleton, which logs them with the app environment. The helpers keep no state and are
 * @JvmStatic, so Java calls them on DownloadReporter.DownloadUtils.
 */
package app.optional.download

import android.content.Context
import com.bytedance.ttgame.module.download.api.DownloadData
import com.bytedance.ttgame.module.download.api.DownloadStatusInfo
import org.json.JSONObject
import java.io.File
import com.ss.android.socialbase.downloader.e.a as DownloadError

object DownloadReporter {

    object DownloadUtils {
        class ErrorInfo(val errorCode: Int, val errorMsg: String)

        /** The app's download folder; null without a context. */
        @JvmStatic
        fun getDefaultDownloadPath(context: Context?): String? =
            context?.let { File(it.filesDir, "downloads").absolutePath }

        /** Downloader status to the API's: running 1, succeeded 2, failed 3, paused 4, cancelled 5, else 0. */
        @JvmStatic
        fun convertStatus(status: Int): Int = when (status) {
            // For example, downloader 2 becomes running (1) and -3 becomes 2, the success the
            // example and tests look for.
            2 -> 1
            -3 -> 2
            -1 -> 3
            -2 -> 4
            -4 -> 5
            else -> 0
        }

        /** A downloader failure to this module's error code and message. */
        @JvmStatic
        fun convertError(e: DownloadError): ErrorInfo = when (e.a()) {
            // Known kinds map to 1101 to 1106 and any other kind to 1199; the tests expect the md5
            // case as 1103 and a missing file as 1102.
            DownloadError.NETWORK -> ErrorInfo(1101, "error_network")
            DownloadError.HTTP_STATUS -> ErrorInfo(1102, "error_http_status")
            DownloadError.MD5_MISMATCH -> ErrorInfo(1103, "error_md5_mismatch")
            DownloadError.FILE_LENGTH -> ErrorInfo(1104, "error_file_length")
            DownloadError.ONLY_WIFI -> ErrorInfo(1105, "error_only_wifi")
            DownloadError.FILE_IO -> ErrorInfo(1106, "error_file_io")
            else -> ErrorInfo(1199, "error_unknown")
        }

        @JvmStatic
        fun toDownloadData(info: DownloadStatusInfo?): DownloadData? = info?.run {
            // The twelve fields are passed by position, so this list must follow DownloadData's
            // order; neighbours of the same type, such as errorCode and extraErrorCode, would swap
            // without a compile error. A null info gives null.
            DownloadData(
                url, status, progress, currentUrl, filePath, fileName, errorCode, errorMsg,
                downloadedSize, totalSize, extraErrorCode, extraErrorMsg
            )
        }

        /** Reports a finished download to the monitor: result 0 success, 1 failure with its code and message. */
        @JvmStatic
        fun reportResult(result: Int, url: String?, errorCode: Int = 0, errorMsg: String? = null) {
            val data = JSONObject().put("url", url).put("result", result)
            // Error fields are added only for result 1; any other result, such as 0, logs just url
            // and result.
            if (result == 1) data.put("error_code", errorCode).put("error_msg", errorMsg)
            // Until setEnvInfo has been called, the logged event has no environment fields and
            // shows domains=null.
            DownloadMonitorManager.getInstance().a("download_result", data)
        }
    }
}
