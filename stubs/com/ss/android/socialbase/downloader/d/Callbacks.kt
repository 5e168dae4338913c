// Stand-in for the downloader library (com.ss.android.socialbase.downloader), which is not served: a
// small real downloader with the lettered types and members that this module calls.
package com.ss.android.socialbase.downloader.d

import com.ss.android.socialbase.downloader.e.a as DownloadError
import com.ss.android.socialbase.downloader.g.c as Info
import org.json.JSONObject

/** A task's listener: c start, d progress, e pause, g cancel, f success, a failure. */
open class c {
    open fun c(info: Info) {}
    open fun d(info: Info) {}
    open fun e(info: Info?) {}
    open fun g(info: Info?) {}
    open fun f(info: Info) {}
    open fun a(info: Info, e: DownloadError) {}
}

/** The downloader's settings. */
interface ae {
    fun a(): JSONObject
}

/** The downloader's monitor: it gets each event by name. */
interface af {
    fun a(event: String, data: JSONObject)
}
