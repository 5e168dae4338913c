/*
 * Checks how fetched settings reach the downloader. Served JSON must show up in b.settings with
 * the missing keys filled with defaults, and it must resize the pool. A failed fetch must be
 * logged and must leave both unchanged. Each test points DownloadSettingsSource at a local
 * TestServer through the system property before it initialises a service.
 */
package com.bytedance.ttgame.module.download

import app.optional.download.DownloadSettingsSource
import com.ss.android.socialbase.downloader.downloader.b
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowLog
import java.util.concurrent.ThreadPoolExecutor

@RunWith(RobolectricTestRunner::class)
class DownloadSettingsTest {
    /**
     * The property is set before initDownloadMonitor so the fetch goes to the test server.
     */
    private fun init(settingsUrl: String) = DownloadService().also {
        System.setProperty(DownloadSettingsSource.URL_PROPERTY, settingsUrl)
        it.initDownloadMonitor(RuntimeEnvironment.getApplication(), null)
    }

    @After
    fun tearDown() {
        System.clearProperty(DownloadSettingsSource.URL_PROPERTY)
        // Restores the pool size of 5 that the other tests start from.
        DownloadService().setDownlodingTaskCountMax(5)
    }

    @Test
    fun servedSettingsReachTheDownloaderWithDefaultsAndPoolSize() {
        // Sets the pool to 3 and turns monitor_download_io off; the keys left out are expected to
        // get 1, and setting_tag the SDK name.
        val json = """{"gsdk_download_config":{"downloading_task_count_max":3,"monitor_download_io":0}}"""
        TestServer(mapOf("/settings" to json.toByteArray())).use { server ->
            val before = b.settings
            val service = init(server.url("/settings"))
            waitFor("settings") { b.settings !== before }
            val settings = b.settings!!.a()
            assertEquals(0, settings.getInt("monitor_download_io"))
            assertEquals(1, settings.getInt("monitor_download_connect"))
            assertEquals(1, settings.getInt("download_failed_check_net"))
            assertEquals("GSDK", settings.getString("setting_tag"))
            // Polled, since the test expects the pool size to change only some time after the
            // settings arrive.
            waitFor("pool of 3") { service.getDownlodingTaskCountMax() == 3 }
            assertEquals(3, (b.p() as ThreadPoolExecutor).maximumPoolSize)
        }
    }

    @Test
    fun failedFetchIsLoggedAndLeavesThePool() {
        TestServer(emptyMap()).use { server ->
            val before = b.settings
            val service = init(server.url("/settings"))
            waitFor("the failure logged") {
                val logs = ShadowLog.getLogs().map { it.msg }
                val fetch = logs.indexOfFirst { server.url("/settings") in it && "HTTP 404" in it }
                // Holds only when a "settingsData is null" line appears at or after the logged 404
                // for this server's URL.
                fetch >= 0 && logs.drop(fetch).any { "settingsData is null" in it }
            }
            // Still the same object as before, so no settings replaced it.
            assertSame(before, b.settings)
            assertEquals(5, service.getDownlodingTaskCountMax())
        }
    }
}
