/*
 * Test helpers. TestServer serves fixed byte arrays over HTTP on a free local port. Recorder
 * stores each listener callback with a copy of its state. waitFor polls a condition every 20 ms
 * until it holds, failing the test after a timeout. Tests start downloads against TestServer URLs
 * and then wait on Recorder events, because the callbacks arrive on other threads.
 */
package com.bytedance.ttgame.module.download

import app.optional.download.DownloadReporter.DownloadUtils
import com.bytedance.ttgame.module.download.api.DownloadData
import com.bytedance.ttgame.module.download.api.DownloadStatusInfo
import com.bytedance.ttgame.module.download.api.IDownloadListener
import com.sun.net.httpserver.HttpServer
import org.junit.Assert.fail
import java.net.InetSocketAddress
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.TimeUnit

/** Serves files on 127.0.0.1, answering "Range: bytes=N-" with 206; records the Range headers. */
class TestServer(private val files: Map<String, ByteArray>) : AutoCloseable {
    /**
     * Thread-safe, since the handler adds from server threads while tests read.
     */
    val ranges = CopyOnWriteArrayList<String>()
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
        createContext("/") { exchange ->
            val body = files[exchange.requestURI.path]
            val range = exchange.requestHeaders.getFirst("Range")
            if (body == null) {
                // 9 is the byte length of "not found".
                exchange.sendResponseHeaders(404, 9)
                exchange.responseBody.use { it.write("not found".toByteArray()) }
            } else {
                // Only the open-ended form is parsed: "bytes=40000-" gives 40000, and no header
                // gives 0.
                val from = range?.removePrefix("bytes=")?.removeSuffix("-")?.toInt() ?: 0
                range?.let { ranges.add(it) }
                // A ranged request gets 206 and the remaining length: from 40000, 60 000 of the
                // 100 000 bytes.
                exchange.sendResponseHeaders(if (range == null) 200 else 206, (body.size - from).toLong())
                exchange.responseBody.use { it.write(body, from, body.size - from) }
            }
            exchange.close()
        }
        start()
    }

    fun url(path: String) = "http://127.0.0.1:${server.address.port}$path"

    override fun close() = server.stop(0)
}

/** Records each callback with a copy of the state it was given. */
class Recorder : IDownloadListener {
    /**
     * Copy-on-write, since callbacks add from download threads while the test thread reads.
     */
    val events = CopyOnWriteArrayList<Pair<String, DownloadData>>()

    private fun record(name: String, info: DownloadStatusInfo) {
        // A copy, so later changes to the passed object leave recorded events as they were.
        events.add(name to DownloadUtils.toDownloadData(info)!!)
    }

    override fun onStart(info: DownloadStatusInfo) = record("onStart", info)
    override fun onProgress(info: DownloadStatusInfo) = record("onProgress", info)
    override fun onPause(info: DownloadStatusInfo) = record("onPause", info)
    override fun onDelete(info: DownloadStatusInfo) = record("onDelete", info)
    override fun onSuccess(info: DownloadStatusInfo) = record("onSuccess", info)
    override fun onFailed(info: DownloadStatusInfo) = record("onFailed", info)

    fun names() = events.map { it.first }

    /** Waits for the callback [name] and returns its state. */
    fun await(name: String, seconds: Long = 20): DownloadData {
        waitFor("$name in ${names()}", seconds) { events.any { it.first == name } }
        // If a callback came more than once, the newest state is returned.
        return events.last { it.first == name }.second
    }
}

fun waitFor(what: String, seconds: Long = 20, condition: () -> Boolean) {
    val end = System.nanoTime() + TimeUnit.SECONDS.toNanos(seconds)
    while (!condition()) {
        // The deadline is checked only after the condition fails, so a condition that already
        // holds never fails the test.
        if (System.nanoTime() > end) fail("timed out waiting for $what")
        Thread.sleep(20)
    }
}
