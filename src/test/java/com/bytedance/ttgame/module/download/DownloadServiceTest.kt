/*
 * Runs DownloadService against a local TestServer that holds two random files of 30 000 and 100
 * 000 bytes. The tests cover pool sizing, two downloads at once, pause and resume with a Range
 * request, delete, query, throttling, task reuse and subscription, backup URLs and error codes.
 * Each test gets a new server, and a service initialised with the app context after the device id
 * service is registered. Recorder captures the callbacks and waitFor polls, since downloads finish
 * on other threads. Throttling slows the transfers so that pause, delete and a speed change land
 * mid-download.
 */
package com.bytedance.ttgame.module.download

import android.content.Context
import app.optional.download.DownloadReporter.DownloadUtils
import app.optional.download.DownloadTaskImpl
import com.bytedance.ttgame.core.SdkConfig
import com.bytedance.ttgame.framework.module.spi.ModuleManager
import com.bytedance.ttgame.main.internal.IMainInternalService
import com.bytedance.ttgame.main.internal.MainInternalService
import com.bytedance.ttgame.module.download.api.DownloadConfig
import com.ss.android.socialbase.downloader.downloader.b
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.io.File
import java.util.concurrent.ThreadPoolExecutor
import kotlin.random.Random

@RunWith(RobolectricTestRunner::class)
class DownloadServiceTest {
    /**
     * Random content, so the byte-for-byte checks catch shifted, repeated or missing ranges.
     */
    private val small = Random.nextBytes(30_000)
    private val large = Random.nextBytes(100_000)
    /**
     * A field, so each test instance gets a fresh server on a free port, which tearDown stops.
     */
    private val server = TestServer(mapOf("/a/small.bin" to small, "/b/large.bin" to large))
    private lateinit var context: Context
    private lateinit var service: DownloadService

    @Before
    fun setUp() {
        context = RuntimeEnvironment.getApplication()
        ModuleManager.registerService(IMainInternalService::class.java, MainInternalService(context))
        service = DownloadService()
        service.initDownloadMonitor(context, SdkConfig("app", context.packageName))
    }

    @After
    fun tearDown() = server.close()

    /**
     * Where the tests expect a download without a file path or name to land: the default folder,
     * named after the URL's last segment.
     */
    private fun defaultFile(name: String) = File(DownloadUtils.getDefaultDownloadPath(context), name)

    /**
     * Builds the config with the throttle and any extra builder calls, starts it with a new
     * Recorder and requires startDownload to return 0.
     */
    private fun start(url: String, throttle: Long = 0, configure: DownloadConfig.Builder.() -> Unit = {}) =
        Recorder().also {
            val config = DownloadConfig.Builder(context, url).setThrottleNetSpeed(throttle).apply(configure).build()
            assertEquals(0, service.startDownload(config, it))
        }

    @Test
    fun countMaxIsClampedAndResizesThePool() {
        // The test casts b.p() to ThreadPoolExecutor so it can check that its maximum size follows
        // the setting.
        val pool = b.p() as ThreadPoolExecutor
        // Asked to expected: 0 is raised to 1, 50 is cut to 20, and 5 and 10 stay; every call must
        // still return true.
        for ((asked, expected) in listOf(0 to 1, 50 to 20, 5 to 5, 10 to 10)) {
            assertTrue(service.setDownlodingTaskCountMax(asked))
            assertEquals(expected, service.getDownlodingTaskCountMax())
            assertEquals(expected, pool.maximumPoolSize)
        }
        // Restores 5, the size DownloadSettingsTest expects when no settings arrive.
        service.setDownlodingTaskCountMax(5)
    }

    @Test
    fun twoDownloadsAtOnceFinishIntoTheDefaultFolder() {
        // At 20 000 bytes per second the 30 000-byte file takes about 1.5 s, long enough for
        // several progress callbacks.
        val first = start(server.url("/a/small.bin"), throttle = 20_000)
        val second = start(server.url("/b/large.bin"))
        val done = first.await("onSuccess")
        second.await("onSuccess")
        assertEquals("onStart", first.names().first())
        val sizes = first.events.filter { it.first == "onProgress" }.map { it.second.downloadedSize }
        // There must be at least two progress sizes, they must never decrease, and the last must
        // be the full 30 000 bytes.
        assertTrue("progress $sizes", sizes.size >= 2 && sizes == sizes.sorted() && sizes.last() == 30_000L)
        assertEquals(1.0f, done.progress)
        assertEquals(server.url("/a/small.bin"), done.url)
        assertEquals(DownloadUtils.getDefaultDownloadPath(context), done.filePath)
        assertEquals("small.bin", done.fileName)
        assertArrayEquals(small, defaultFile("small.bin").readBytes())
        assertArrayEquals(large, defaultFile("large.bin").readBytes())
    }

    @Test
    fun pauseKeepsThePartAndResumeFinishesIt() {
        val url = server.url("/b/large.bin")
        val recorder = start(url, throttle = 50_000)
        // At 50 000 bytes per second the 100 000-byte file takes about 2 s, so pausing once bytes
        // appear stops it midway.
        waitFor("bytes on disk") { defaultFile("large.bin").length() > 0 }
        service.pauseDownload(url)
        recorder.await("onPause")
        val kept = defaultFile("large.bin").length()
        // The kept part must be partial: 1 to 99 999 bytes.
        assertTrue("kept $kept", kept in 1 until large.size)
        // 4 is paused in DownloadStatusInfo's codes.
        assertEquals(4, service.queryDownloadInfo(url)!!.status)
        service.resumeDownload(url)
        recorder.await("onSuccess")
        // Resuming must send exactly one ranged request, starting at the kept length: for example,
        // bytes=40000- after 40 000 kept bytes.
        assertEquals(listOf("bytes=$kept-"), server.ranges)
        assertArrayEquals(large, defaultFile("large.bin").readBytes())
    }

    @Test
    fun deleteCancelsAndRemovesTheFile() {
        val url = server.url("/b/large.bin")
        val recorder = start(url, throttle = 50_000)
        // Lets the throttled transfer start, so the delete cancels a running download.
        Thread.sleep(300)
        service.deleteDownload(url)
        // 5 is deleted; the test then checks that the file is gone and that onSuccess never came.
        assertEquals(5, recorder.await("onDelete").status)
        assertFalse(defaultFile("large.bin").exists())
        assertFalse("onSuccess" in recorder.names())
    }

    @Test
    fun queryGivesTheTaskStateAndNullWithoutContext() {
        val url = server.url("/a/small.bin")
        // This service was never initialised, and the test expects null for it.
        assertNull(DownloadService().queryDownloadInfo(url))
        start(url).await("onSuccess")
        val data = service.queryDownloadInfo(url)!!
        assertEquals(2, data.status)
        assertEquals(30_000L, data.downloadedSize)
        assertEquals(30_000L, data.totalSize)
        assertEquals(1.0f, data.progress)
        // The folder and name together must give the default file's path.
        assertEquals(defaultFile("small.bin").path, File(data.filePath, data.fileName!!).path)
    }

    @Test
    fun throttleFromTheConfigAndOnTheRunningDownload() {
        val url = server.url("/b/large.bin")
        val began = System.nanoTime()
        val recorder = start(url, throttle = 50_000)
        Thread.sleep(300)
        // About 300 ms at 50 000 bytes/s moves roughly 15 000 bytes; the other 85 000 at 20 000
        // bytes/s take over 4 s, hence the 3.5 s floor.
        service.setThrottleNetSpeed(url, 20_000)
        recorder.await("onSuccess")
        // Unthrottled it would take well under a second, at 50 KB/s two seconds.
        val seconds = (System.nanoTime() - began) / 1e9
        assertTrue("took $seconds s", seconds >= 3.5)
    }

    @Test
    fun obtainDownloadTaskReusesTheTaskAndSubscribeMovesCallbacks() {
        val url = server.url("/a/small.bin")
        val config = DownloadConfig.Builder(context, url).build()
        val task = service.obtainDownloadTask(config)
        // The same URL and folder must give the same task object; a different folder must give a
        // different one.
        assertSame(task, service.obtainDownloadTask(DownloadConfig.Builder(context, url).build()))
        val elsewhere = DownloadConfig.Builder(context, url).setFilePath(context.cacheDir.path).build()
        assertNotSame(task, service.obtainDownloadTask(elsewhere))
        val old = Recorder()
        val new = Recorder()
        task.subscribe(old)
        // The second subscribe replaces the first, so only new gets callbacks and old stays empty.
        task.subscribe(new)
        task.start()
        new.await("onSuccess")
        assertTrue(old.events.isEmpty())
        (task as DownloadTaskImpl).unSubscribe()
        service.deleteDownload(url)
        waitFor("cancel") { task.queryDownloadInfo()!!.status == 5 }
        assertFalse("onDelete" in new.names())
    }

    @Test
    fun backupUrlIsTriedWhenTheMainOneFails() {
        // The main URL gets a 404, so success must come from the listed URL, which the test
        // expects as currentUrl.
        val recorder = start(server.url("/missing/small.bin")) { setUrlList(listOf(server.url("/a/small.bin"))) }
        assertEquals(server.url("/a/small.bin"), recorder.await("onSuccess").currentUrl)
        assertArrayEquals(small, defaultFile("small.bin").readBytes())
    }

    @Test
    fun failuresCarryTheModuleAndDownloaderCodes() {
        val md5 = start(server.url("/a/small.bin")) { setMd5Value("0123456789abcdef0123456789abcdef") }
            .await("onFailed")
        // Expected: status 3 (failed), module code 1103 from convertError, and the downloader's
        // own code 1003 kept as extraErrorCode.
        assertEquals(listOf(3, 1103, 1003), listOf(md5.status, md5.errorCode, md5.extraErrorCode))
        assertEquals("error_md5_mismatch", md5.errorMsg)
        // The downloader's message is expected to include the md5 the config asked for.
        assertTrue(md5.extraErrorMsg!!.contains("0123456789abcdef"))

        val missing = start(server.url("/missing.bin")).await("onFailed")
        assertEquals(listOf(1102, 1002), listOf(missing.errorCode, missing.extraErrorCode))

        // An empty URL is expected to fail as a network error: 1101 in the module's codes, 1001 in
        // the downloader's.
        val emptyUrl = start("").await("onFailed")
        assertEquals(listOf(1101, 1001), listOf(emptyUrl.errorCode, emptyUrl.extraErrorCode))

        val noContext = Recorder()
        // Without a context, getDefaultDownloadPath returns null, so there is no folder; the test
        // expects 1100, error_no_file_path.
        DownloadService().startDownload(DownloadConfig.Builder(null, server.url("/a/small.bin")).build(), noContext)
        val noPath = noContext.await("onFailed")
        assertEquals(1100, noPath.errorCode)
        assertEquals("error_no_file_path", noPath.errorMsg)
    }
}
