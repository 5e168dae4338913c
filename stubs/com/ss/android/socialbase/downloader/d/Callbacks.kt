// Stand-in for the downloader library (com.ss.android.socialbase.downloader), which is not served: a
// small real downloader with the lettered types and members that this module calls.
package com.ss.android.socialbase.downloader.d

import com.ss.android.socialbase.downloader.e.a as DownloadError
import com.ss.android.socialbase.downloader.g.c as Info
import org.json.JSONObject

/** A task's listener: c start, d progress, e pause, g cancel, f success, a failure. */
open class c {
    open fun c(entity: Info) {}
    open fun d(entity: Info) {}
    open fun e(entity: Info?) {}
    open fun g(entity: Info?) {}
    open fun f(entity: Info) {}
    open fun a(entity: Info, e: DownloadError) {}
}

/** The downloader's settings. */
interface ae {
    fun a(): JSONObject
}

/** The downloader's monitor: it gets each event by name. */
interface af {
    fun a(event: String, data: JSONObject)
}
