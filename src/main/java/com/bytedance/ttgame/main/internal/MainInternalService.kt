package com.bytedance.ttgame.main.internal

import android.content.Context
import java.util.UUID

/** Keeps one device id per install in the app's SharedPreferences, made on first use. */
class MainInternalService(context: Context) : IMainInternalService {
    private val preferences = context.getSharedPreferences("main_internal", Context.MODE_PRIVATE)

    override val deviceId: String
        /**
         * Synchronized so two first reads on this object cannot store different ids. apply()
         * updates the in-memory preferences at once, so another instance sees the id.
         */
        @Synchronized get() = preferences.getString(KEY_DEVICE_ID, null)
            ?: UUID.randomUUID().toString().also { preferences.edit().putString(KEY_DEVICE_ID, it).apply() }

    private companion object {
        const val KEY_DEVICE_ID = "device_id"
    }
}
