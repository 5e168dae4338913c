// Stand-in for the downloader library (com.ss.android.socialbase.downloader), which is not served: a
// small real downloader with the lettered types and members that this module calls.
package com.ss.android.socialbase.downloader.e

/** A failure of a task: a() the code, b() the message. */
class a(private val code: Int, message: String) : Exception(message) {
    fun a(): Int = code
    fun b(): String? = message

    companion object {
        const val NETWORK = 1001
        const val HTTP_STATUS = 1002
        const val MD5_MISMATCH = 1003
        const val FILE_LENGTH = 1004
        const val ONLY_WIFI = 1005
        const val FILE_IO = 1006
    }
}
