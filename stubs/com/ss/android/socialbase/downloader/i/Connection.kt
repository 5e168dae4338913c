// Stand-in for the downloader library (com.ss.android.socialbase.downloader), which is not served: a
// small real downloader with the lettered types and members that this module calls.
package com.ss.android.socialbase.downloader.i

import com.ss.android.socialbase.downloader.g.e
import java.io.InputStream

/** The HTTP service: opens a GET of url with the headers for task id. */
interface h {
    fun a(taskId: Int, url: String?, headers: List<e>?): g_2?
}

/** An open response: a() status, a(name) header, b_() body, a(speed) throttle, b() cancel, d() close. */
interface g_2 {
    fun a(): Int
    fun a(name: String): String?
    fun b_(): InputStream
    fun a(throttleNetSpeed: Long)
    fun b()
    fun d()
}

abstract class a : g_2
