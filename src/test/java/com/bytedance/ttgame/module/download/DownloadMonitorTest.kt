/*
 * Checks the download monitor under Robolectric. In the first test, a local server supplies
 * settings and a file, and the download runs once the settings have arrived. Each monitor event is
 * then read back from the log; it must carry the app id and package name given at init, the stored
 * device id and the SDK name. The second test checks the domains logged with a report as the
 * flavor flag and the default locale change. Flavor, locale and the settings URL property are
 * global, so tearDown restores all three after each test.
 */
package com.bytedance.ttgame.module.download

import android.content.Context
import app.optional.download.DownloadMonitorManager
import app.optional.download.DownloadReporter.DownloadUtils
import app.optional.download.DownloadSettingsSource
import com.bytedance.ttgame.core.SdkConfig
import com.bytedance.ttgame.framework.module.spi.ModuleManager
import com.bytedance.ttgame.framework.module.util.i18nFlavor
import com.bytedance.ttgame.main.internal.IMainInternalService
import com.bytedance.ttgame.main.internal.MainInternalService
import com.bytedance.ttgame.module.download.api.DownloadConfig
import com.ss.android.socialbase.downloader.downloader.b
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowLog
import java.util.Locale

@RunWith(RobolectricTestRunner::class)
class DownloadMonitorTest {
    /**
     * Saved when the test instance is made, so tearDown can restore the locale that the domains
     * test changes.
     */
    private val locale = Locale.getDefault()
    private lateinit var context: Context

    @Before
    fun setUp() {
        context = RuntimeEnvironment.getApplication()
        ModuleManager.registerService(IMainInternalService::class.java, MainInternalService(context))
    }

    @After
    fun tearDown() {
        i18nFlavor = false
        Locale.setDefault(locale)
        System.clearProperty(DownloadSettingsSource.URL_PROPERTY)
    }

    /**
     * ShadowLog keeps every Log call, so the monitor's Log.i lines can be read back by tag.
     */
    private fun monitorLogs() = ShadowLog.getLogsForTag(DownloadMonitorManager.TAG).map { it.msg }

    @Test
    fun downloadEventsCarryTheAppEnvironment() {
        TestServer(mapOf("/settings" to "{}".toByteArray(), "/m/file.bin" to ByteArray(10_000))).use { server ->
            System.setProperty(DownloadSettingsSource.URL_PROPERTY, server.url("/settings"))
            val before = b.settings
            val service = DownloadService()
            service.initDownloadMonitor(context, SdkConfig("app42", "com.example.game"))
            // Waits until b.settings holds a different object than before, so the served settings
            // are in place before the download starts.
            waitFor("settings") { b.settings !== before }
            val recorder = Recorder()
            service.startDownload(DownloadConfig.Builder(context, server.url("/m/file.bin")).build(), recorder)
            recorder.await("onSuccess")
            for (event in listOf("download_connect", "download_io", "download_result")) {
                // Events are logged from download threads, so each one is polled for, and matched
                // on the file name to skip other tests' lines.
                waitFor(event) { monitorLogs().any { it.startsWith("$event ") && "file.bin" in it } }
                val message = monitorLogs().first { it.startsWith("$event ") && "file.bin" in it }
                // A line reads "event domains=... {json}", so the JSON starts at the first brace.
                val data = JSONObject(message.substring(message.indexOf('{')))
                assertEquals("app42", data.getString("app_id"))
                assertEquals("com.example.game", data.getString("package_name"))
                // A fresh MainInternalService reads the id stored by the first one, so both give
                // the same value.
                assertEquals(MainInternalService(context).deviceId, data.getString("device_id"))
                assertEquals("GSDK", data.getString("sdk_name"))
            }
        }
    }

    @Test
    fun domainsFollowTheFlavorAndRegion() {
        DownloadService().initDownloadMonitor(context, null)
        fun domains(): String {
            DownloadUtils.reportResult(0, "url")
            // Takes the text between "domains=" and the next space from the newest line; with no
            // domains it is the string null.
            return monitorLogs().last().substringAfter("domains=").substringBefore(' ')
        }
        Locale.setDefault(Locale.US)
        // In the non-i18n flavor the test expects no domains even in the US; with i18n on, the
        // region picks the domain.
        assertEquals("null", domains())
        i18nFlavor = true
        assertEquals("monitor.us.example", domains())
        Locale.setDefault(Locale("en", "SG"))
        assertEquals("monitor.sg.example", domains())
    }
}
