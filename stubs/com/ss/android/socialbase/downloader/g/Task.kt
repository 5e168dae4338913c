// Stand-in for the downloader library (com.ss.android.socialbase.downloader), which is not served: a
// small real downloader with the lettered types and members that this module calls.
package com.ss.android.socialbase.downloader.g

import com.ss.android.socialbase.downloader.downloader.g_2
import org.json.JSONObject
import java.io.File
import com.ss.android.socialbase.downloader.d.c as Listener

/** A header. */
class e(private val name: String, private val value: String) {
    fun a(): String = name
    fun b(): String = value
}

/** A task with its state, as the listener and g_2.i see it. */
class c internal constructor() {
    internal var id = 0
    internal var url: String? = null
    internal var backupUrls: List<String> = emptyList()
    internal var key: String? = null
    internal var name: String? = null
    internal var savePath: String? = null
    internal var md5: String? = null
    internal var progressIntervalMs = 0
    internal var retryCount = 0
    @Volatile internal var listener: Listener? = null
    internal var tag: String? = null
    internal var flag = false
    internal var expectLength = 0L
    internal var onlyWifi = false
    @Volatile internal var speed = 0L
    internal var extras: JSONObject? = null

    @Volatile internal var status = 0
    @Volatile internal var stop = 0
    @Volatile internal var deleteFile = false
    @Volatile internal var currentUrl: String? = null
    @Volatile internal var curBytes = 0L
    @Volatile internal var totalBytes = 0L
    @Volatile internal var failure: com.ss.android.socialbase.downloader.e.a? = null
    @Volatile internal var connection: com.ss.android.socialbase.downloader.i.g_2? = null

    internal fun file() = File(savePath, name)

    fun i(): Int = id
    fun l(): String? = url
    fun V(): String? = currentUrl ?: url
    fun m(): String? = savePath
    fun j(): String? = name
    fun t(): Int = status
    fun av(): Long = curBytes
    fun ax(): Long = totalBytes
    fun be(): Boolean = status == QUEUED || status == RUNNING
    fun bD(): com.ss.android.socialbase.downloader.e.a? = failure

    companion object {
        const val QUEUED = 1
        const val RUNNING = 2
        const val FAILED = -1
        const val PAUSED = -2
        const val SUCCEEDED = -3
        const val CANCELLED = -4
    }
}

/** Builds a task; n() hands it over for g_2.l. */
class d internal constructor() {
    private val task = com.ss.android.socialbase.downloader.g.c()

    fun c(url: String?) = apply { task.url = url }
    fun b(backupUrls: List<String>?) = apply { task.backupUrls = backupUrls.orEmpty() }
    fun l(key: String?) = apply { task.key = key }
    fun a(name: String?) = apply { task.name = name }
    fun d(savePath: String?) = apply { task.savePath = savePath }
    fun i(md5: String?) = apply { task.md5 = md5 }
    fun e(progressIntervalMs: Int) = apply { task.progressIntervalMs = progressIntervalMs }
    fun b(retryCount: Int) = apply { task.retryCount = retryCount }
    fun a(listener: Listener?) = apply { task.listener = listener }
    fun m(tag: String?) = apply { task.tag = tag }
    fun s(flag: Boolean) = apply { task.flag = flag }
    fun a(expectLength: Long) = apply { task.expectLength = expectLength }
    fun b(onlyWifi: Boolean) = apply { task.onlyWifi = onlyWifi }
    fun b(speed: Long) = apply { task.speed = speed }
    fun a(extras: JSONObject?) = apply { task.extras = extras }

    fun n(): com.ss.android.socialbase.downloader.g.c = task.apply {
        id = g_2.taskId(key.takeUnless { it.isNullOrEmpty() } ?: url, savePath)
        if (name.isNullOrEmpty()) name = id.toString()
    }
}
