// Stand-in for the downloader library (com.ss.android.socialbase.downloader), which is not served: a
// small real downloader with the lettered types and members that this module calls.
package com.ss.android.socialbase.downloader.downloader

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.util.Log
import com.ss.android.socialbase.downloader.d.ae
import com.ss.android.socialbase.downloader.d.af
import com.ss.android.socialbase.downloader.g.c
import com.ss.android.socialbase.downloader.g.d
import com.ss.android.socialbase.downloader.g.e as Header
import org.json.JSONObject
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.security.MessageDigest
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.ExecutorService
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.ThreadPoolExecutor
import java.util.concurrent.TimeUnit
import com.ss.android.socialbase.downloader.e.a as DownloadError
import com.ss.android.socialbase.downloader.i.h as HttpService

/** The downloader's settings (a) and the pool its tasks run on (p). */
object b {
    @Volatile
    var settings: ae? = null
        private set

    private val pool = ThreadPoolExecutor(5, 5, 60, TimeUnit.SECONDS, LinkedBlockingQueue()) { runnable ->
        Thread(runnable, "downloader").apply { isDaemon = true }
    }

    @JvmStatic
    fun a(settings: ae) {
        this.settings = settings
    }

    @JvmStatic
    fun p(): ExecutorService = pool

    internal fun isOn(key: String) = settings?.a()?.optInt(key) == 1
}

/** What g_2.a(h) sets up: the monitor and the HTTP service. */
class h(internal val context: Context?) {
    internal var monitor: af? = null
    internal var httpService: HttpService? = null

    fun a(monitor: af): h = apply { this.monitor = monitor }
    fun a(httpService: HttpService): h = apply { this.httpService = httpService }
}

/** The downloader: tasks by id, run on b.p(). */
class g_2 private constructor() {
    /**
     * Tasks live only in this map, so they are gone when the process ends; the downloader library
     * keeps its tasks in a database across restarts.
     */
    private val tasks = ConcurrentHashMap<Int, c>()

    /** The id that a task with this key (else URL) and save path gets. */
    fun a(key: String?, path: String?): Int = taskId(key, path)

    fun i(id: Int): c? = tasks[id]

    /** True when the task says succeeded but its file is gone. */
    fun a(info: c): Boolean = info.t() == c.SUCCEEDED && !info.file().exists()

    fun d(id: Int): Boolean = tasks.containsKey(id)

    fun l(task: c) {
        tasks[task.i()] = task
        enqueue(task, false)
    }

    /** Pauses: what is on disk stays. */
    fun a(id: Int) {
        val task = tasks[id] ?: return
        synchronized(task) { if (task.be()) task.stop = c.PAUSED }
        task.connection?.b()
    }

    /** Resumes from the bytes on disk. */
    fun c(id: Int) {
        tasks[id]?.let { enqueue(it, true) }
    }

    /** Starts over. */
    fun e(id: Int) {
        tasks[id]?.let { enqueue(it, false) }
    }

    /** Cancels, deleting the file when asked. */
    fun a(id: Int, deleteFile: Boolean) {
        val task = tasks[id] ?: return
        val stoppedNow = synchronized(task) {
            task.deleteFile = deleteFile
            if (task.be()) task.stop = c.CANCELLED else task.status = c.CANCELLED
            !task.be()
        }
        task.connection?.b()
        if (stoppedNow) finish(task, null, 0)
    }

    /** Limits the task to speed bytes a second, the running connection included. */
    fun a(id: Int, speed: Long) {
        val task = tasks[id] ?: return
        task.speed = speed
        task.connection?.a(speed)
    }

    fun b(id: Int, listener: com.ss.android.socialbase.downloader.d.c) {
        tasks[id]?.listener = listener
    }

    fun m(id: Int) {
        tasks[id]?.listener = null
    }

    private fun enqueue(task: c, resume: Boolean) {
        synchronized(task) {
            if (task.be()) return
            task.status = c.QUEUED
            task.stop = 0
            task.failure = null
        }
        b.p().execute { run(task, resume) }
    }

    private fun run(task: c, resume: Boolean) {
        val startedAt = System.currentTimeMillis()
        var error: DownloadError? = null
        if (task.stop == 0) {
            task.status = c.RUNNING
            task.listener?.c(task)
            error = try {
                download(task, resume)
                null
            } catch (x: DownloadError) {
                x
            }
        }
        synchronized(task) {
            task.status = if (task.stop != 0) task.stop else if (error != null) c.FAILED else c.SUCCEEDED
            if (task.status == c.FAILED) task.failure = error
            task.stop = 0
        }
        finish(task, error, startedAt)
    }

    private fun finish(task: c, error: DownloadError?, startedAt: Long) {
        val listener = task.listener
        when (task.status) {
            c.PAUSED -> listener?.e(task)
            c.CANCELLED -> {
                if (task.deleteFile) task.file().delete()
                listener?.g(task)
            }
            c.FAILED -> listener?.a(task, error!!)
            c.SUCCEEDED -> listener?.f(task)
        }
        if ((task.status == c.FAILED || task.status == c.SUCCEEDED) && b.isOn("monitor_download_io")) {
            report(
                "download_io", JSONObject().put("url", task.V()).put("bytes", task.av()).put("total", task.ax())
                    .put("time_ms", System.currentTimeMillis() - startedAt)
                    .put("result", if (error == null) "success" else "failed").put("error_code", error?.a() ?: 0)
            )
        }
    }

    /** Tries the URL, then the backup URLs, each up to 1 + retry count times on network errors. */
    private fun download(task: c, resume: Boolean) {
        val file = task.file()
        if (!resume) file.delete()
        if (task.onlyWifi && !onWifi()) throw DownloadError(DownloadError.ONLY_WIFI, "not on Wi-Fi")
        var error: DownloadError? = null
        loop@ for (url in listOf(task.url) + task.backupUrls) for (attempt in 0..task.retryCount) {
            error = try {
                fetch(task, url, file)
                null
            } catch (x: DownloadError) {
                x
            }
            if (error == null || task.stop != 0) break@loop
            if (error.a() != DownloadError.NETWORK) break
        }
        if (task.stop != 0) return
        if (error != null) throw error
        val md5 = task.md5
        if (!md5.isNullOrEmpty()) {
            val actual = file.inputStream().use { input ->
                val digest = MessageDigest.getInstance("MD5")
                val buffer = ByteArray(8192)
                while (true) {
                    val n = input.read(buffer)
                    if (n < 0) break
                    digest.update(buffer, 0, n)
                }
                digest.digest().joinToString("") { "%02x".format(it) }
            }
            if (!md5.equals(actual, ignoreCase = true)) {
                throw DownloadError(DownloadError.MD5_MISMATCH, "MD5 $actual, expected $md5")
            }
        }
    }

    /** One GET of url into file, with a Range from the bytes on disk; a 200 answer starts over. */
    private fun fetch(task: c, url: String?, file: File) {
        // Each attempt here streams the whole file over one connection. The downloader library can
        // split a download into chunks fetched on parallel connections.
        task.currentUrl = url
        val offset = if (file.exists()) file.length() else 0L
        val headers = ArrayList<Header>()
        if (offset > 0) headers.add(Header("Range", "bytes=$offset-"))
        if (task.speed > 0) headers.add(Header("extra_throttle_net_speed", task.speed.toString()))
        val connection = try {
            httpService?.a(task.i(), url, headers)
        } catch (x: Exception) {
            throw DownloadError(DownloadError.NETWORK, x.toString())
        } ?: throw DownloadError(DownloadError.NETWORK, "no connection to $url")
        task.connection = connection
        try {
            val code = connection.a()
            if (b.isOn("monitor_download_connect")) {
                report("download_connect", JSONObject().put("url", url).put("status", code))
            }
            if (code != 200 && code != 206) throw DownloadError(DownloadError.HTTP_STATUS, "HTTP $code from $url")
            val append = code == 206
            val length = connection.a("Content-Length")?.toLongOrNull() ?: -1L
            task.totalBytes = if (length < 0) 0L else length + if (append) offset else 0L
            if (com.ss.android.socialbase.downloader.k.a.b(task.i())?.optInt("force_check_file_length") == 1 &&
                task.expectLength > 0 && task.totalBytes != task.expectLength
            ) {
                throw DownloadError(DownloadError.FILE_LENGTH, "length ${task.totalBytes}, expected ${task.expectLength}")
            }
            task.curBytes = if (append) offset else 0L
            val output = try {
                file.parentFile?.mkdirs()
                FileOutputStream(file, append)
            } catch (x: IOException) {
                throw DownloadError(DownloadError.FILE_IO, x.toString())
            }
            output.use {
                val input = connection.b_()
                val buffer = ByteArray(8192)
                var progressAt = System.currentTimeMillis()
                while (task.stop == 0) {
                    val n = input.read(buffer)
                    if (n < 0) break
                    output.write(buffer, 0, n)
                    task.curBytes += n
                    if (System.currentTimeMillis() - progressAt >= task.progressIntervalMs) {
                        progressAt = System.currentTimeMillis()
                        task.listener?.d(task)
                    }
                }
            }
            if (task.stop == 0) task.listener?.d(task)
        } catch (x: IOException) {
            throw DownloadError(DownloadError.NETWORK, x.toString())
        } finally {
            task.connection = null
            connection.d()
        }
    }

    private fun onWifi(): Boolean {
        val manager = appContext?.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager ?: return false
        return manager.getNetworkCapabilities(manager.activeNetwork)?.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) == true
    }

    private fun report(event: String, data: JSONObject) {
        try {
            monitor?.a(event, data)
        } catch (x: Exception) {
            Log.w("Downloader", "monitor failed on $event", x)
        }
    }

    companion object {
        private val instance = g_2()
        @Volatile
        private var appContext: Context? = null
        @Volatile
        private var httpService: HttpService? = null
        @Volatile
        private var monitor: af? = null

        @JvmStatic
        fun a(context: Context?): g_2 {
            if (context != null) appContext = context.applicationContext ?: context
            return instance
        }

        @JvmStatic
        fun a(builder: h) {
            a(builder.context)
            httpService = builder.httpService
            monitor = builder.monitor
        }

        @JvmStatic
        fun b(context: Context?): d {
            a(context)
            return d()
        }

        internal fun taskId(key: String?, path: String?): Int = "$key|$path".hashCode()
    }
}
