package com.bytedance.ttgame.framework.module.util

/** The build flavor, set by the host at start: true for the international (i18n) build. */
@Volatile
var i18nFlavor: Boolean = false

/**
 * This reads the volatile flag on each call, so a change applies at once.
 */
fun isI18nFlavor(): Boolean = i18nFlavor
