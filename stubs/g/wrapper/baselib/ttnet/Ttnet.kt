// Stand-in for the network library (g.wrapper.baselib.ttnet), which is not served: real GET requests
// through java.net.HttpURLConnection, with a body stream that can be throttled while it runs.
package g.wrapper.baselib.ttnet

import com.bytedance.ttnet.INetworkApi
import java.io.FilterInputStream
import java.io.InputStream
import java.net.HttpURLConnection
import java.net.URI
import java.net.URL
import java.net.URLDecoder
import java.net.URLEncoder

/** A header. */
class dx(private val name: String?, private val value: String?) {
    fun a(): String? = name
    fun b(): String? = value
}

/** Request options: [n] is the speed limit in bytes a second, 0 for none. */
class go {
    @JvmField
    var n: Long = 0
}

object ag {
    /** The user agent. */
    @JvmStatic
    fun e(): String? = System.getProperty("http.agent") ?: "Java/${System.getProperty("java.version")}"
}

object cs {
    /** Splits [url] into base (scheme and authority) and path; its query goes into [query]. */
    @JvmStatic
    fun a(url: String?, query: MutableMap<String, String>): Pair<String?, String?> {
        val uri = URI(url)
        uri.rawQuery?.split('&')?.filter { it.isNotEmpty() }?.forEach {
            val parts = it.split('=', limit = 2)
            query[URLDecoder.decode(parts[0], "UTF-8")] = URLDecoder.decode(parts.getOrElse(1) { "" }, "UTF-8")
        }
        return Pair("${uri.scheme}://${uri.rawAuthority}", uri.rawPath)
    }
}

object hc {
    /** The API of [cls] for [baseUrl]; null without a base URL. */
    @JvmStatic
    fun <T> a(baseUrl: String?, cls: Class<T>): T? {
        if (baseUrl == null || cls != INetworkApi::class.java) return null
        return cls.cast(object : INetworkApi {
            override fun downloadFile(
                addCommonParams: Boolean, taskId: Int, path: String?, query: Map<String, String>?,
                headers: List<dx>?, options: go?
            ): HttpCall {
                val queryString = query.orEmpty().entries.joinToString("&") {
                    URLEncoder.encode(it.key, "UTF-8") + "=" + URLEncoder.encode(it.value, "UTF-8")
                }
                val url = baseUrl + path.orEmpty() + if (queryString.isEmpty()) "" else "?$queryString"
                return HttpCall(url, headers.orEmpty(), options?.n ?: 0)
            }
        })
    }
}

/** One request: a() performs it, c() cancels it, f() tells whether it was cancelled. */
class HttpCall(private val url: String, private val headers: List<dx>, throttleNetSpeed: Long) {
    @Volatile
    private var bytesPerSecond = throttleNetSpeed
    @Volatile
    private var cancelled = false
    @Volatile
    private var connection: HttpURLConnection? = null

    fun a(): HttpResponse {
        val conn = URL(url).openConnection() as HttpURLConnection
        connection = conn
        headers.forEach { header -> header.a()?.let { conn.addRequestProperty(it, header.b()) } }
        val code = conn.responseCode
        val responseHeaders = conn.headerFields.filterKeys { it != null }
            .flatMap { (name, values) -> values.map { dx(name, it) } }
        val body = if (code >= 400) conn.errorStream else conn.inputStream
        return HttpResponse(code, responseHeaders, body?.let { HttpBody(ThrottledStream(it)) })
    }

    fun c() {
        cancelled = true
        connection?.disconnect()
    }

    fun f(): Boolean = cancelled

    /** Limits the body stream to [speed] bytes a second from now on; 0 lifts the limit. */
    fun setThrottleNetSpeed(speed: Long) {
        bytesPerSecond = speed
    }

    private inner class ThrottledStream(input: InputStream) : FilterInputStream(input) {
        private var limit = -1L
        private var windowStart = 0L
        private var windowBytes = 0L

        override fun read(b: ByteArray, off: Int, len: Int): Int {
            val speed = bytesPerSecond
            if (speed != limit) {
                limit = speed
                windowStart = System.nanoTime()
                windowBytes = 0
            }
            // A limited stream reads a tenth of a second's worth at a time, then waits its turn.
            val n = super.read(b, off, if (speed > 0) minOf(len.toLong(), maxOf(1L, speed / 10)).toInt() else len)
            if (n > 0 && speed > 0) {
                windowBytes += n
                val waitNanos = windowStart + windowBytes * 1_000_000_000L / speed - System.nanoTime()
                if (waitNanos > 0) Thread.sleep(waitNanos / 1_000_000, (waitNanos % 1_000_000).toInt())
            }
            return n
        }
    }
}

/** c() the status, d() the headers, f() the body. */
class HttpResponse(private val code: Int, private val headers: List<dx>, private val body: HttpBody?) {
    fun c(): Int = code
    fun d(): List<dx> = headers
    fun f(): HttpBody? = body
}

class HttpBody(private val stream: InputStream) {
    fun a_(): InputStream = stream
}
