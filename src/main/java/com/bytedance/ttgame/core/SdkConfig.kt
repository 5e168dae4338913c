package com.bytedance.ttgame.core

/** The game's SDK settings that the download module reads. */
class SdkConfig(val appId: String?, val packageName: String?)
