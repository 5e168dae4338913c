/*
 * Fetches a URL through INetworkApi.downloadFile and wraps the call, its response and the body's
 * InputStream in an anonymous object that implements the downloader's connection type. a()
 * assembles the headers, splits the URL into base, path and query map, runs downloadCall.a() and
 * builds the wrapper around the result. The wrapper reads response headers through getHeaderValue
 * and findHeaderValue, returns response.c() as its Int, and cancels the call or closes the stream
 * when asked. A blank URL, no API, no call, a failed call or no body all make a() return null.
 */
package app.optional.download

import android.text.TextUtils

import com.bytedance.ttnet.INetworkApi
import com.meituan.robust.ChangeQuickRedirect
import com.meituan.robust.PatchProxy
import com.ss.android.socialbase.downloader.g.e
import com.ss.android.socialbase.downloader.i.g_2
import com.ss.android.socialbase.downloader.i.h

import g.wrapper.baselib.ttnet.ag
import g.wrapper.baselib.ttnet.cs
import g.wrapper.baselib.ttnet.dx
import g.wrapper.baselib.ttnet.go
import g.wrapper.baselib.ttnet.hc
import g.wrapper.baselib.utility.bd
import g.wrapper.baselib.utility.z

import java.io.InputStream
import java.util.ArrayList
import java.util.LinkedHashMap

class HttpStreamDownloader : h {
    override fun a(taskId: Int, url: String?, headers: List<e>?): g_2? {
        val patch = PatchProxy.proxy(
            arrayOf<Any?>(
                taskId,
                url,
                headers
            ), this, changeQuickRedirect, false, "8b08a422853ae9baea2bf5f3a967de3f"
        )
        if (patch.isSupported) {
            return patch.result as g_2?
        } else if (z.a(url)) {
            return null
        } else {
            // Header order is User-Agent first, then the caller's headers in their order, then
            // Accept-Encoding: identity last.
            val headerList = ArrayList<dx>()
            var userAgent: String? = ag.e()
            if (TextUtils.isEmpty(userAgent)) {
                userAgent = userAgent + "User-Agent"
            }
            headerList.add(dx("User-Agent", userAgent))
            var throttleNetSpeed: Long = 0
            if (headers != null) {
                for (header in headers) {
                    // The value is parsed with toLong, so a header such as
                    // extra_throttle_net_speed: 204800 sets 204800 and a non-numeric value throws
                    // NumberFormatException; a repeated header keeps the last value, and it is
                    // still forwarded as an ordinary header.
                    if ("extra_throttle_net_speed" == header.a() && header.b() != null) {
                        throttleNetSpeed = header.b().toLong()
                    }
                    headerList.add(dx(header.a(), header.b()))
                }
            }
            headerList.add(dx("Accept-Encoding", "identity"))
            val queryMap = LinkedHashMap<String, String>()
            // Splits the URL into a base URL and a path, filling queryMap, which is then
            // passed as the query map of downloadFile.
            val urlPair = cs.a(url, queryMap)
            val baseUrl = urlPair.first
            val path = urlPair.second
            // A null API skips the request and ends at the final return null.
            val networkApi = hc.a(baseUrl, INetworkApi::class.java)
            val requestOptions = go()
            requestOptions.n = throttleNetSpeed
            if (networkApi != null) {
                // A null call from downloadFile ends the method with null.
                val downloadCall = networkApi.downloadFile(
                    false,
                    taskId,
                    path,
                    queryMap,
                    headerList,
                    requestOptions
                ) ?: return null
                // Any exception from running the call is printed and turned into a null response,
                // which returns null.
                val response = try {
                    downloadCall.a()
                } catch (exception: Exception) {
                    exception.printStackTrace()
                    null
                }
                if (response == null) {
                    return null
                }
                val body = response.f()
                // A response without a body falls through to the final return null.
                if (body != null) {
                    val inputStream = body.a_()
                    // The returned object holds downloadCall, response and inputStream; closing it
                    // in d() releases the call and the stream together.
                    return object : com.ss.android.socialbase.downloader.i.a() {
                        // Per-object field that stays null; each wrapper method passes it to
                        // PatchProxy.
                        var changeQuickRedirect: ChangeQuickRedirect? = null

                        override fun a(throttleNetSpeed: Long) {
                            val patch =
                                PatchProxy.proxy(
                                    arrayOf<Any?>(throttleNetSpeed),
                                    this,
                                    changeQuickRedirect,
                                    false,
                                    "9430ca2a309aebe73474296392d60dee"
                                )
                            if (patch.isSupported) {
                                return
                            }
                            // Applies the speed limit to the running call via reflection.
                            bd.a(downloadCall).a(
                                "setThrottleNetSpeed",
                                arrayOf<Class<*>>(java.lang.Long.TYPE),
                                arrayOf<Any>(throttleNetSpeed)
                            )
                        }

                        override fun b_(): InputStream {
                            val patch =
                                PatchProxy.proxy(
                                    arrayOf<Any>(),
                                    this,
                                    changeQuickRedirect,
                                    false,
                                    "64ce75b9b6ed6ba20f095fca1aff1684"
                                )
                            if (patch.isSupported) {
                                return patch.result as InputStream
                            }
                            // Hands back the same stream on every call; it is never reopened.
                            return inputStream
                        }

                        override fun a(name: String): String? {
                            val patch = PatchProxy.proxy(
                                arrayOf<Any?>(name),
                                this,
                                changeQuickRedirect,
                                false,
                                "ae3efda5a48c49b322f845d81fb55827"
                            )
                            if (patch.isSupported) {
                                return patch.result as String?
                            }
                            // The lookup runs over response.d() ignoring case, so asking for
                            // content-length matches a Content-Length entry.
                            return getHeaderValue(
                                this@HttpStreamDownloader,
                                response.d(),
                                name
                            )
                        }

                        override fun a(): Int {
                            val patch =
                                PatchProxy.proxy(
                                    arrayOf<Any>(),
                                    this,
                                    changeQuickRedirect,
                                    false,
                                    "d20e9917b6b02fd7a6b914aea0248478"
                                )
                            return if (patch.isSupported) {
                                patch.result as Int
                            } else {
                                response.c()
                            }
                        }

                        override fun b() {
                            val patch = PatchProxy.proxy(
                                arrayOf<Any>(),
                                this,
                                changeQuickRedirect,
                                false,
                                "65290b8e6689825468be16e582094e6b"
                            )
                            if (!patch.isSupported) {
                                try {
                                    // Calls c() without checking f() and leaves the stream open;
                                    // any error is printed and swallowed.
                                    downloadCall.c()
                                } catch (throwable: Throwable) {
                                    throwable.printStackTrace()
                                }
                            }
                        }

                        // Cancels the call only while downloadCall.f() is false, then always tries
                        // to close the stream. Each step has its own try, so a failure in one does
                        // not skip the other.
                        override fun d() {
                            val patch =
                                PatchProxy.proxy(
                                    arrayOf<Any>(),
                                    this,
                                    changeQuickRedirect,
                                    false,
                                    "36f57cb628de9c33ec64c9123b200c92"
                                )
                            if (!patch.isSupported) {
                                try {
                                    // Checking f() first avoids calling c() a second time when it
                                    // already reports true.
                                    if (!downloadCall.f()) {
                                        downloadCall.c()
                                    }
                                } catch (throwable: Throwable) {
                                    throwable.printStackTrace()
                                }
                                try {
                                    inputStream?.close()
                                } catch (throwable: Throwable) {
                                    throwable.printStackTrace()
                                }
                            }
                        }
                    }
                }
            }
            // Reached when the API or the body was null.
            return null
        }
    }

    private fun findHeaderValue(list: List<dx>?, name: String): String? {
        val patch = PatchProxy.proxy(
            arrayOf<Any?>(list, name), this, changeQuickRedirect, false, "23a0981013588042f5d8b7c1accb5f12"
        )
        if (patch.isSupported) {
            return patch.result as String?
        }
        // A null list or an empty name gives null; when a name occurs more than once, the first
        // match in list order wins.
        if (list != null && !TextUtils.isEmpty(name)) {
            for (header in list) {
                if (name.equals(header.a(), ignoreCase = true)) {
                    return header.b()
                }
            }
        }
        return null
    }

    companion object {
        @JvmField
        var changeQuickRedirect: ChangeQuickRedirect? = null

        @JvmStatic
        fun getHeaderValue(
            httpStreamDownloader: HttpStreamDownloader,
            list: List<dx>?,
            name: String
        ): String? {
            // Forwards to findHeaderValue on the given instance after its own static PatchProxy
            // check.
            val patch = PatchProxy.proxy(
                arrayOf<Any?>(
                    httpStreamDownloader,
                    list,
                    name
                ), null, changeQuickRedirect, true, "197414814fcadc95bf94e567c3b988ea"
            )
            return if (patch.isSupported) {
                patch.result as String?
            } else httpStreamDownloader.findHeaderValue(list, name)
        }
    }
}
