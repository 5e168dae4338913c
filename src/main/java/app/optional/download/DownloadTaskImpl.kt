/*
 * Wraps one download, identified by taskId, as an IDownloadTask on top of the g_2 downloader.
 * start() builds a request from downloadConfig and submits it with progressListener attached; that
 * listener's callbacks write into the shared statusInfo through dispatchStatus or
 * dispatchStatusDetail and then hand that same object to the subscribed listener.
 * queryDownloadInfo() refreshes the same statusInfo from the downloader's stored record, so every
 * path mutates and returns one instance. A listener receives events only after subscribe() and
 * stops after unSubscribe(). Most methods first offer the call to PatchProxy and run their own
 * body only when the proxy reports it as not supported.
 */
package app.optional.download

import android.net.Uri
import android.text.TextUtils

import app.optional.download.DownloadReporter.DownloadUtils
import com.bytedance.ttgame.module.download.api.DownloadConfig
import com.bytedance.ttgame.module.download.api.DownloadStatusInfo
import com.bytedance.ttgame.module.download.api.IDownloadListener
import com.bytedance.ttgame.module.download.api.IDownloadTask
import com.meituan.robust.ChangeQuickRedirect
import com.meituan.robust.PatchProxy
import com.ss.android.socialbase.downloader.downloader.g_2
import com.ss.android.socialbase.downloader.g.c

import org.json.JSONObject

import timber.log.Timber

/**
 * taskId is fixed for the object's life, while downloadConfig can be swapped by setDownloadConfig,
 * so each method reads whichever config is current at the time of the call.
 */
class DownloadTaskImpl(private var downloadConfig: DownloadConfig, private val taskId: Int) :
    IDownloadTask {
    val id: Int
        get() = taskId

    /**
     * Stays null until subscribe(); every callback uses a safe call, so events before subscription
     * still update statusInfo but reach nobody.
     */
    private var listener: IDownloadListener? = null
    /**
     * One instance is reused for every event and query, so a listener that keeps the reference
     * will see it change under later events.
     */
    private val statusInfo: DownloadStatusInfo = DownloadStatusInfo()
    /**
     * The same instance is attached to the request in start() and re-registered in subscribe(), so
     * both paths feed the same statusInfo and listener.
     */
    private val progressListener = object : com.ss.android.socialbase.downloader.d.c() {
        private var changeQuickRedirect: ChangeQuickRedirect? = null
        override fun c(entity: c) {
            // When PatchProxy reports the call as supported, the whole body including the super
            // call is skipped; every callback below uses the same guard.
            val patch = PatchProxy.proxy(
                arrayOf<Any?>(entity), this, changeQuickRedirect, false, "6269fb7650eeb98f50be990621ecf640"
            )
            if (!patch.isSupported) {
                super.c(entity)
                // The status is recorded before onStart so the listener sees fields already
                // refreshed from entity.
                dispatchStatus(this@DownloadTaskImpl,1, entity)
                getListener(this@DownloadTaskImpl)?.onStart(
                    getStatusInfo(
                        this@DownloadTaskImpl
                    )
                )
            }
        }

        override fun d(entity: c) {
            val patch = PatchProxy.proxy(
                arrayOf<Any?>(entity),
                this,
                changeQuickRedirect,
                false,
                "dc38dba6f8d202149ed083100d43b8ec"
            )
            if (!patch.isSupported) {
                super.d(entity)
                val statusInfo = getStatusInfo(this@DownloadTaskImpl)
                // Fields are written directly rather than through updateStatus, so url, filePath,
                // fileName and the error fields keep whatever the last full update left there.
                statusInfo.status = 1
                statusInfo.currentUrl = entity.V()
                statusInfo.downloadedSize = entity.av()
                statusInfo.totalSize = entity.ax()
                // For example av() = 250 and ax() = 1000 gives 0.25; when ax() is 0 the division
                // is skipped, which avoids NaN or infinity, and progress keeps its previous value.
                if (entity.ax() != 0L) {
                    statusInfo.progress =
                        (entity.av().toDouble() / entity.ax().toDouble()).toFloat()
                }
                getListener(this@DownloadTaskImpl)?.onProgress(statusInfo)
            }
        }

        override fun e(entity: c?) {
            val patch = PatchProxy.proxy(
                arrayOf<Any?>(entity), this, changeQuickRedirect, false, "8f1dd3972eaaa9e0d1960ce500b24cc4"
            )
            if (!patch.isSupported) {
                super.e(entity)
                // entity may be null here; updateStatusDetail then writes only the status and
                // cleared error fields and leaves the rest of statusInfo unchanged.
                dispatchStatus(this@DownloadTaskImpl,4, entity)
                getListener(this@DownloadTaskImpl)?.onPause(
                    getStatusInfo(
                        this@DownloadTaskImpl
                    )
                )
            }
        }

        override fun g(entity: c?) {
            val patch = PatchProxy.proxy(
                arrayOf<Any?>(entity),
                this,
                changeQuickRedirect,
                false,
                "8f71dbd19a2b0d33dc7dfde9e584220b"
            )
            if (!patch.isSupported) {
                super.g(entity)
                // Same order as the pause callback: record status 5 first, then notify onDelete
                // with the shared object.
                dispatchStatus(this@DownloadTaskImpl,5, entity)
                getListener(this@DownloadTaskImpl)?.onDelete(
                    getStatusInfo(
                        this@DownloadTaskImpl
                    )
                )
            }
        }

        override fun f(entity: c) {
            val patch = PatchProxy.proxy(
                arrayOf<Any?>(entity),
                this,
                changeQuickRedirect,
                false,
                "cbece8e9c7e33b13b5d2aefb7fe96b03"
            )
            if (!patch.isSupported) {
                super.f(entity)
                Timber.tag("DownloadHelper")
                    .i("DownloadListenerImpl onSucceed, url = ${entity.l()}, curBytes = ${entity.av()}, totalBytes = ${entity.ax()}")
                dispatchStatus(this@DownloadTaskImpl,2, entity)

                // Set after dispatchStatus, so it overrides the ratio computed there and reads
                // complete even when ax() was 0 and no ratio was written.
                getStatusInfo(this@DownloadTaskImpl).progress = 1.0f
                getListener(this@DownloadTaskImpl)?.onSuccess(
                    getStatusInfo(
                        this@DownloadTaskImpl
                    )
                )
                // Success reports 0 with the URL from V(); the failure callback below reports 1
                // plus e.a() and e.b().
                DownloadUtils.reportResult(0, entity.V())
            }
        }

        override fun a(entity: c, e: com.ss.android.socialbase.downloader.e.a) {
            val patch = PatchProxy.proxy(
                arrayOf<Any?>(entity, e),
                this,
                changeQuickRedirect,
                false,
                "631d456a8b48a6487a5bdd1a10cbbd30"
            )
            if (!patch.isSupported) {
                Timber.tag("DownloadHelper")
                    .e("DownloadListenerImpl onFailed, url = ${entity.l()}, errorCode = ${e.a()}, errorMsg = ${e.b()}, curBytes = ${entity.av()}, totalBytes = ${entity.ax()}")
                super.a(entity, e)
                DownloadUtils.reportResult(1, entity.V(), e.a(), e.b())
                // The converted code and message go into errorCode and errorMsg, while the raw
                // e.a() and e.b() are kept as the extra fields, so the listener gets both forms.
                val errorInfo = DownloadUtils.convertError(e)
                dispatchStatusDetail(
                    this@DownloadTaskImpl,
                    3,
                    entity,
                    errorInfo.errorCode,
                    errorInfo.errorMsg,
                    e.a(),
                    e.b()
                )


                // Called only after statusInfo holds status 3 and both error pairs.
                getListener(this@DownloadTaskImpl)?.onFailed(
                    getStatusInfo(
                        this@DownloadTaskImpl
                    ))
            }
        }
    }

    /**
     * If the task is already known and not finished, start does not enqueue a new one. It returns
     * when info.be() is true. If d reports the task as present, it restarts states -4 and -1 with
     * e, resumes state -2 with c, and does nothing for any other state.
     */
    override fun start() {
        // No request is built or submitted when the proxy reports the call as supported.
        val patch = PatchProxy.proxy(
            arrayOfNulls<Any>(0),
            this,
            changeQuickRedirect,
            false,
            "b7ce384910cb6b812d52893c3123dfa3"
        )
        if (!patch.isSupported) {
            var filePath: String? = downloadConfig.filePath
            // An empty configured path falls back to the default download path for the context; if
            // that is empty too, failWithNoPath reports the error and nothing is submitted.
            if (TextUtils.isEmpty(filePath)) {
                filePath = DownloadUtils.getDefaultDownloadPath(downloadConfig.context)
            }
            if (TextUtils.isEmpty(filePath)) {
                // The failure reaches a listener only if subscribe() ran earlier; otherwise it is
                // recorded only in statusInfo.
                failWithNoPath(downloadConfig, listener)
                return
            }
            val info: c? = g_2.a(downloadConfig.context).i(taskId)
            if (info != null && !g_2.a(downloadConfig.context).a(info)) {
                if (info.be()) {
                    return
                }
                if (g_2.a(downloadConfig.context).d(info.i())) {
                    when (info.t()) {
                        -4, -1 -> g_2.a(downloadConfig.context).e(info.i())
                        -2 -> g_2.a(downloadConfig.context).c(info.i())
                        else -> {}
                    }
                    return
                }
            }
            // Reached when no usable record exists or d(info.i()) was false, so a fresh request is
            // built for the same taskId.
            val downloadTask: com.ss.android.socialbase.downloader.g.d = g_2.b(downloadConfig.context)
            downloadTask.c(downloadConfig.url)
            downloadTask.l(downloadConfig.taskKey)
            // The URL list is passed only when it is not empty.
            val urlList = downloadConfig.urlList
            if (urlList != null && urlList.size != 0) {
                downloadTask.b(urlList)
            }
            val fileName: String? = downloadConfig.fileName
            // Without a configured name the last path segment of the URL is used, e.g. a URL
            // ending in /files/game.apk?v=2 gives game.apk. If that throws, the error is logged
            // and the request continues without a name.
            if (fileName == null || fileName.isEmpty()) {
                try {
                    downloadTask.a(Uri.parse(downloadConfig.url).lastPathSegment)
                } catch (throwable: Throwable) {
                    Timber.e("DownloadHelper: start failed, errorMsg is ${throwable.message}")
                }
            } else {
                downloadTask.a(fileName)
            }
            downloadTask.d(filePath)
            val md5Value: String? = downloadConfig.md5Value
            // An MD5 value is set on the request only when it is non-empty.
            if (md5Value != null && md5Value.isNotEmpty()) {
                downloadTask.i(md5Value)
            }
            downloadTask.e(1000)
            downloadTask.b(3)
            // Attaching progressListener here is what routes the request's callbacks into
            // statusInfo and the listener.
            downloadTask.a(progressListener)
            downloadTask.m("GSDK")
            downloadTask.s(true)
            downloadTask.a(downloadConfig.expectFileLength)
            downloadTask.b(downloadConfig.onlyWifi)
            downloadTask.b(downloadConfig.throttleNetSpeed)
            // The same JSONObject is registered under taskId and attached to the request, so both
            // refer to one object.
            val buildExtras: JSONObject = buildExtras(downloadConfig)
            com.ss.android.socialbase.downloader.k.a.a(taskId, buildExtras)
            downloadTask.a(buildExtras)
            // Submission happens last, after every field of the request has been set.
            g_2.a(downloadConfig.context).l(downloadTask.n())
        }
    }

    override fun pause() {
        val patch = PatchProxy.proxy(
            arrayOfNulls<Any>(0),
            this,
            changeQuickRedirect,
            false,
            "606c2d344ccb5e9ac744e4693bc9fdd8"
        )
        if (!patch.isSupported) {
            // Only forwards the request; statusInfo changes later when the callback e arrives.
            g_2.a(downloadConfig.context).a(taskId)
        }
    }

    override fun delete(deleteFile: Boolean) {
        // The boolean is passed to PatchProxy as byte 1 or 0.
        val patch = PatchProxy.proxy(
            arrayOf<Any?>(if (deleteFile) 1.toByte() else 0.toByte()),
            this,
            changeQuickRedirect,
            false,
            "953464a78add653726025fdd1fa26ba5"
        )
        if (!patch.isSupported) {
            g_2.a(downloadConfig.context).a(taskId, deleteFile)
        }
    }

    override fun queryDownloadInfo(): DownloadStatusInfo? {
        val patch =
            PatchProxy.proxy(arrayOf<Any>(), this, changeQuickRedirect, false, "30cd865fbad57b6dae114712fcd845a8")
        if (patch.isSupported) {
            return patch.result as DownloadStatusInfo?
        }
        // Returns null when the downloader has no record for taskId.
        val info: c = g_2.a(downloadConfig.context).i(taskId) ?: return null
        val status: Int = DownloadUtils.convertStatus(info.t())
        val exception: com.ss.android.socialbase.downloader.e.a? = info.bD()
        // Error detail is filled only for status 3 with a non-null exception; any other case goes
        // through updateStatus, which clears the error fields to 0 and empty text.
        if (status == 3 && exception != null) {
            val errorInfo = DownloadUtils.convertError(exception)
            updateStatusDetail(status, info, errorInfo.errorCode, errorInfo.errorMsg, exception.a(), exception.b())
        } else {
            updateStatus(status, info)
        }
        // The shared instance is returned, not a snapshot.
        return statusInfo
    }

    override fun setThrottleNetSpeed(throttleNetSpeed: Long) {
        val patch = PatchProxy.proxy(
            arrayOf<Any?>(throttleNetSpeed),
            this,
            changeQuickRedirect,
            false,
            "cf1deda72141d04a394592984c9a6554"
        )
        if (!patch.isSupported) {
            g_2.a(downloadConfig.context).a(taskId, throttleNetSpeed)
        }
    }

    override fun subscribe(downloadListener: IDownloadListener) {
        val patch = PatchProxy.proxy(
            arrayOf<Any?>(downloadListener),
            this,
            changeQuickRedirect,
            false,
            "a4be0d4ab2675bb63c07dd59c487a233"
        )
        if (!patch.isSupported) {
            // When a record already exists, m(taskId) runs first and progressListener is
            // re-registered only when a(info) is false; the listener is assigned either way.
            val info: c? = g_2.a(downloadConfig.context).i(taskId)
            if (info != null) {
                g_2.a(downloadConfig.context).m(taskId)
                if (!g_2.a(downloadConfig.context).a(info)) {
                    g_2.a(downloadConfig.context).b(taskId, progressListener)
                }
            }
            listener = downloadListener
        }
    }

    fun unSubscribe() {
        val patch =
            PatchProxy.proxy(
                arrayOfNulls<Any>(0),
                this,
                changeQuickRedirect,
                false,
                "7bc8b6b4380e53c123c9b0235d163914"
            )
        if (!patch.isSupported) {
            // Clears the downloader side first, then drops the listener so later events update
            // statusInfo only.
            g_2.a(downloadConfig.context).m(taskId)
            listener = null
        }
    }

    private fun failWithNoPath(
        downloadConfig: DownloadConfig?,
        iDownloadListener: IDownloadListener?
    ) {
        val patch = PatchProxy.proxy(
            arrayOf<Any?>(
                downloadConfig,
                iDownloadListener
            ),
            this,
            changeQuickRedirect,
            false,
            "a9127ec89fe4fd12413d584fb9a1f1ec"
        )
        if (!patch.isSupported) {
            // Every field is reset so nothing from an earlier event survives; the config values
            // below then overwrite url, fileName, filePath and currentUrl when a config is given.
            statusInfo.url = ""
            statusInfo.status = 3
            statusInfo.progress = 0.0f
            statusInfo.currentUrl = ""
            statusInfo.filePath = ""
            statusInfo.fileName = ""
            // Status 3 with code 1100 matches what queryDownloadInfo and the failure callback
            // treat as the failed state.
            statusInfo.errorCode = 1100
            statusInfo.errorMsg = "error_no_file_path"
            statusInfo.downloadedSize = 0
            statusInfo.totalSize = 0
            statusInfo.extraErrorCode = 0
            statusInfo.extraErrorMsg = ""
            if (downloadConfig != null) {
                statusInfo.url = downloadConfig.url
                statusInfo.fileName = downloadConfig.fileName
                statusInfo.filePath = downloadConfig.filePath
                statusInfo.currentUrl = downloadConfig.url
            }
            // Uses the listener passed in, which may be null, rather than reading the field.
            iDownloadListener?.onFailed(statusInfo)
        }
    }

    private fun buildExtras(downloadConfig: DownloadConfig): JSONObject {
        val patch =
            PatchProxy.proxy(
                arrayOf<Any>(downloadConfig),
                this,
                changeQuickRedirect,
                false,
                "34df24d1d63aa21f264aea66644d7f86"
            )
        return if (patch.isSupported) {
            patch.result as JSONObject
        } else JSONObject().apply {
            // preCheckFileLength true gives {"force_check_file_length":1}, false gives 0.
            put("force_check_file_length", if (downloadConfig.preCheckFileLength) 1 else 0)
        }
    }

    private fun updateStatus(status: Int, info: c?) {
        val patch =
            PatchProxy.proxy(
                arrayOf<Any?>(
                    status,
                    info
                ),
                this,
                changeQuickRedirect,
                false,
                "8accedb527983f72a2775b8f753a1e93"
            )
        if (!patch.isSupported) {
            // Passing 0 and empty text clears any error detail left from a previous failure.
            updateStatusDetail(status, info, 0, "", 0, "")
        }
    }

    private fun updateStatusDetail(
        status: Int,
        info: c?,
        errorCode: Int,
        errorMsg: String?,
        extraErrorCode: Int,
        extraErrorMsg: String?
    ) {
        val patch = PatchProxy.proxy(
            arrayOf<Any?>(
                status,
                info,
                errorCode,
                errorMsg,
                extraErrorCode,
                extraErrorMsg
            ),
            this,
            changeQuickRedirect,
            false,
            "f314b7eb02663f4fb1d639b19b8f5cc5"
        )
        if (!patch.isSupported) {
            // Status and the four error fields are written on every call; the record fields only
            // when info is non-null, and progress only when ax() is non-zero.
            statusInfo.status = status
            if (info != null) {
                statusInfo.url = info.l()
                statusInfo.currentUrl = info.V()
                statusInfo.filePath = info.m()
                statusInfo.fileName = info.j()
                statusInfo.downloadedSize = info.av()
                statusInfo.totalSize = info.ax()
                if (info.ax() != 0L) {
                    statusInfo.progress =
                        (info.av().toDouble() / info.ax().toDouble()).toFloat()
                }
            }
            statusInfo.errorCode = errorCode
            statusInfo.errorMsg = errorMsg
            statusInfo.extraErrorCode = extraErrorCode
            statusInfo.extraErrorMsg = extraErrorMsg
        }
    }

    fun setDownloadConfig(downloadConfig: DownloadConfig) {
        val patch =
            PatchProxy.proxy(
                arrayOf<Any>(downloadConfig),
                this,
                changeQuickRedirect,
                false,
                "a0d2ddaa39c4daaba3b10b105a64cc0b"
            )
        if (!patch.isSupported) {
            // A request already submitted keeps what start() read; only later calls see the new
            // config and its context.
            this.downloadConfig = downloadConfig
        }
    }

    companion object {
        /**
         * Shared by the static helpers below, which pass null as the target and true as the static
         * flag to PatchProxy.
         */
        @JvmField
        var changeQuickRedirect: ChangeQuickRedirect? = null

        @JvmStatic
        fun getListener(downloadTaskImpl: DownloadTaskImpl): IDownloadListener? {
            // These static accessors let the anonymous progressListener read the private listener
            // and statusInfo of the enclosing task.
            return downloadTaskImpl.listener
        }

        @JvmStatic
        fun dispatchStatus(downloadTaskImpl: DownloadTaskImpl, status: Int, info: c?) {
            val patch =
                PatchProxy.proxy(
                    arrayOf<Any?>(
                        downloadTaskImpl,
                        status,
                        info
                    ),
                    null,
                    changeQuickRedirect,
                    true,
                    "50646571dbfb3e8039f76bc35ece0ae0"
                )
            if (!patch.isSupported) {
                // Delegates with no error detail, so updateStatus clears the error fields as part
                // of recording the status.
                downloadTaskImpl.updateStatus(status, info)
            }
        }

        @JvmStatic
        fun dispatchStatusDetail(
            downloadTaskImpl: DownloadTaskImpl,
            status: Int,
            info: c?,
            errorCode: Int,
            errorMsg: String?,
            extraErrorCode: Int,
            extraErrorMsg: String?
        ) {
            val patch =
                PatchProxy.proxy(
                    arrayOf<Any?>(
                        downloadTaskImpl,
                        status,
                        info,
                        errorCode,
                        errorMsg,
                        extraErrorCode,
                        extraErrorMsg
                    ),
                    null,
                    changeQuickRedirect,
                    true,
                    "0eccb095baa37b21db531572870a644c"
                )
            if (!patch.isSupported) {
                // Keeps the converted and raw error pairs exactly as the failure callback passed
                // them.
                downloadTaskImpl.updateStatusDetail(
                    status,
                    info,
                    errorCode,
                    errorMsg,
                    extraErrorCode,
                    extraErrorMsg
                )
            }
        }

        @JvmStatic
        fun getStatusInfo(downloadTaskImpl: DownloadTaskImpl): DownloadStatusInfo {
            return downloadTaskImpl.statusInfo
        }
    }
}
