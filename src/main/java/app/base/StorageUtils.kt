package app.base

import android.content.Context

/**
 * usableSpace is the space this app may write, not the volume's total free space.
 */
object StorageUtils {
    /** Free bytes on the volume of the app's files, where downloads go; 0 without a context. */
    @JvmStatic
    fun getAvailableBytes(context: Context?): Long = context?.filesDir?.usableSpace ?: 0L
}
