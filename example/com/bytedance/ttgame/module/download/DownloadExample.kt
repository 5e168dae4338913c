/*
 * Downloads each URL given in the system property `urls` and prints every callback. It then prints
 * the pool size and each task's queried state, plus the size of every file that succeeded. The
 * service's setup matches the tests: the device id service is registered first, then
 * DownloadService is created and initialised with the app context. A latch counted per URL holds
 * the queries back until each task reaches a final callback, or until ten minutes pass.
 */
package com.bytedance.ttgame.module.download

import com.bytedance.ttgame.core.SdkConfig
import com.bytedance.ttgame.framework.module.spi.ModuleManager
import com.bytedance.ttgame.main.internal.IMainInternalService
import com.bytedance.ttgame.main.internal.MainInternalService
import com.bytedance.ttgame.module.download.api.DownloadConfig
import com.bytedance.ttgame.module.download.api.DownloadStatusInfo
import com.bytedance.ttgame.module.download.api.IDownloadListener
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowLog
import java.io.File
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

/**
 * The start: plays the game's host app under Robolectric. It downloads each URL of the system
 * property `urls` (comma-separated) and prints every callback, then each query:
 * `mvn -B -q test -Pexample -Durls=URL[,URL...]`.
 */
@RunWith(RobolectricTestRunner::class)
class DownloadExample {
    @Test
    fun run() {
        // Robolectric's ShadowLog otherwise keeps Log calls to itself; this prints them, monitor
        // lines included, next to the callbacks.
        ShadowLog.stream = System.out
        val context = RuntimeEnvironment.getApplication()
        ModuleManager.registerService(IMainInternalService::class.java, MainInternalService(context))
        val service = DownloadService()
        service.initDownloadMonitor(context, SdkConfig("example-app", context.packageName))
        // No property gives "" and a list with one blank entry, which the filter drops, so the
        // latch starts at 0 and await returns at once; "a,,b" gives two URLs.
        val urls = System.getProperty("urls").orEmpty().split(',').filter { it.isNotBlank() }
        val finished = CountDownLatch(urls.size)
        for (url in urls) {
            service.startDownload(DownloadConfig.Builder(context, url).build(), object : IDownloadListener {
                fun print(callback: String, info: DownloadStatusInfo, last: Boolean = false) {
                    println(
                        "$callback $url status=${info.status} progress=${info.progress} " +
                            "bytes=${info.downloadedSize}/${info.totalSize} error=${info.errorCode} ${info.errorMsg}"
                    )
                    // Only the final callbacks pass last = true, so each URL counts the latch down
                    // at its end, not on start or progress.
                    if (last) finished.countDown()
                }

                override fun onStart(info: DownloadStatusInfo) = print("onStart", info)
                override fun onProgress(info: DownloadStatusInfo) = print("onProgress", info)
                override fun onPause(info: DownloadStatusInfo) = print("onPause", info, true)
                override fun onDelete(info: DownloadStatusInfo) = print("onDelete", info, true)
                override fun onSuccess(info: DownloadStatusInfo) = print("onSuccess", info, true)
                override fun onFailed(info: DownloadStatusInfo) = print("onFailed", info, true)
            })
        }
        // The result of await is not checked, so after the timeout the queries print whatever
        // state the tasks are in.
        finished.await(10, TimeUnit.MINUTES)
        println("download pool: ${service.getDownlodingTaskCountMax()}")
        for (url in urls) {
            val data = service.queryDownloadInfo(url)
            println("query $url: $data")
            // 2 is the succeeded status; the file is the folder and name the task reports.
            if (data?.status == 2) File(data.filePath, data.fileName.orEmpty()).let {
                println("saved at $it (${it.length()} bytes)")
            }
        }
    }
}
