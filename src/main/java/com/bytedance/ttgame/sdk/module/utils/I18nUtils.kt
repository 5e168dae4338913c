package com.bytedance.ttgame.sdk.module.utils

import java.util.Locale

/**
 * Locale.getDefault() is read on each call, so locale changes apply immediately.
 */
object I18nUtils {
    /** True when the device's region is the United States. */
    @JvmStatic
    fun isAmerica(): Boolean = Locale.getDefault().country == "US"
}
