// Stand-in for the downloader library (com.ss.android.socialbase.downloader), which is not served: a
// small real downloader with the lettered types and members that this module calls.
package com.ss.android.socialbase.downloader.k

import org.json.JSONObject
import java.util.concurrent.ConcurrentHashMap

/** Per-task extras by task id. */
object a {
    private val extras = ConcurrentHashMap<Int, JSONObject>()

    @JvmStatic
    fun a(id: Int, json: JSONObject) {
        extras[id] = json
    }

    @JvmStatic
    fun b(id: Int): JSONObject? = extras[id]
}
