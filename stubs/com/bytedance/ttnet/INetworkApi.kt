// Stand-in for the network library's API (com.bytedance.ttnet), which is not served; hc.a makes it
// for a base URL, and its calls are plain HttpURLConnection requests (see g.wrapper.baselib.ttnet).
package com.bytedance.ttnet

import g.wrapper.baselib.ttnet.HttpCall
import g.wrapper.baselib.ttnet.dx
import g.wrapper.baselib.ttnet.go

interface INetworkApi {
    /** A GET of base URL + [path] with [query] and [headers]; run it with the call's a(). */
    fun downloadFile(
        addCommonParams: Boolean,
        taskId: Int,
        path: String?,
        query: Map<String, String>?,
        headers: List<dx>?,
        options: go?
    ): HttpCall?
}
