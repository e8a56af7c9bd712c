/*
 * Runs DownloadService against a local MockWebServer. Its dispatcher answers HEAD with the full
 * length and GET with the test data from an optional Range offset, with switches for Accept-Ranges
 * and for the HEAD and GET status codes. Each test starts the service through a ServiceController,
 * then polls the shadow NotificationManager until a notification appears whose text is neither the
 * progress text nor the preparing text. It then checks the file on disk, the notification content
 * and the requests the server recorded. Covered cases: a script-started download opened through a
 * content URI, resuming, renaming and refetching existing files, HTTP failures, cancel, incomplete
 * intents, two concurrent jobs, and the one-time notification prompt.
 */
package com.ralvenix.download

import android.app.Notification
import android.app.NotificationManager
import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.os.Looper
import android.provider.OpenableColumns
import android.provider.Settings
import com.mirono.Main
import mockwebserver3.Dispatcher
import mockwebserver3.MockResponse
import mockwebserver3.MockWebServer
import mockwebserver3.RecordedRequest
import okio.Buffer
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.ShadowToast
import java.io.File
import java.util.concurrent.TimeUnit

/** Job 3: background downloads through DownloadService and DownloadManager, against a local server. */
@RunWith(RobolectricTestRunner::class)
class DownloadServiceTest {
    private val app = RuntimeEnvironment.getApplication()
    private val nm = shadowOf(app.getSystemService(NotificationManager::class.java))
    private val dir = File(app.filesDir, "dl")
    /**
     * 300000 bytes following i * 31 mod 251, so a resume at the wrong offset produces different
     * bytes and assertArrayEquals fails.
     */
    private val data = ByteArray(300_000) { (it * 31 % 251).toByte() }
    private val server = MockWebServer()
    /**
     * These switches are read on every request, so a test can change them between downloads
     * without restarting the server.
     */
    private var ranges = true
    private var headCode = 200
    private var getCode = 200

    private fun serve() {
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse {
                val b = MockResponse.Builder()
                if (ranges) b.addHeader("Accept-Ranges", "bytes")
                if (request.method == "HEAD") return b.code(headCode).setHeader("Content-Length", data.size).build()
                // /all ignores Range and always starts at 0. Elsewhere a header such as
                // bytes=100000- gives offset 100000, and a missing header gives 0.
                val from = if (request.url.encodedPath == "/all") 0 else request.headers["Range"]?.removePrefix("bytes=")?.removeSuffix("-")?.toInt() ?: 0
                // A forced getCode wins; otherwise a nonzero offset answers 206 with the remaining
                // bytes, and offset 0 answers 200 with the whole body.
                b.code(if (getCode != 200) getCode else if (from > 0) 206 else 200)
                // /slow sends 16 KiB every 100 ms, about 19 chunks or 1.9 s for 300000 bytes, long
                // enough for the progress notification and a cancel to be seen.
                if (request.url.encodedPath == "/slow") b.throttleBody(16 * 1024, 100, TimeUnit.MILLISECONDS)
                return b.body(Buffer().write(data, from, data.size - from)).build()
            }
        }
        server.start()
    }

    /**
     * Shuts the server down after every test so its port and threads do not carry over.
     */
    @After fun stop() = server.close()

    private fun text(n: Notification) = n.extras.getCharSequence(Notification.EXTRA_TEXT).toString()
    private fun title(n: Notification) = n.extras.getCharSequence(Notification.EXTRA_TITLE).toString()
    /**
     * Any notification whose text starts with neither 下载中 nor 下载准备 counts as the final one,
     * whether success or failure.
     */
    private fun finished() = nm.allNotifications.firstOrNull { !text(it).startsWith("下载中") && !text(it).startsWith("下载准备") }

    private fun await(cond: () -> Boolean) {
        val end = System.currentTimeMillis() + 10_000
        // Each pass idles the main looper so work the service posts to it runs, and the test fails
        // once 10 seconds have passed.
        while (!cond()) {
            assertTrue("timed out", System.currentTimeMillis() < end)
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(10)
        }
    }

    private fun intent(name: String, path: String = "/f") = Intent(app, DownloadService::class.java)
        .setAction(DownloadService.ACTION_START_DOWNLOAD)
        .putExtra(DownloadService.EXTRA_URL, server.url(path).toString())
        .putExtra(DownloadService.EXTRA_FILE_NAME, name)
        .putExtra(DownloadService.EXTRA_DIRECTORY_PATH, dir.path)

    /**
     * Creates the service and sends one command with start id 1; later commands on the same
     * controller use withIntent and id 2.
     */
    private fun start(intent: Intent) = Robolectric.buildService(DownloadService::class.java, intent).create().startCommand(0, 1)

    /** Runs one download to its final notification. */
    private fun download(name: String, path: String = "/f"): Notification {
        // Old notifications are cleared first so finished() cannot return the result of an earlier
        // download.
        app.getSystemService(NotificationManager::class.java).cancelAll()
        start(intent(name, path))
        await { finished() != null }
        return finished()!!
    }

    private fun progressOf(): Notification? = nm.allNotifications.firstOrNull { text(it).startsWith("下载中") }

    @Test
    fun scriptDownloadsInBackgroundAndOpensTheFile() {
        serve()
        val main = Robolectric.buildActivity(Main::class.java).setup().get()
        main.luaState.doString("luajava.bindClass('com.ralvenix.download.DownloadExtensionsKt')" +
                ":startBackgroundDownload(activity, '${server.url("/slow")}', '${dir.path}', 'demo.bin')")
        // The script only requests a service start; that recorded intent is replayed through a
        // controller so the service actually runs here.
        val service: ServiceController<DownloadService> = start(shadowOf(app).nextStartedService)
        var progress: Notification? = null
        // progress is kept the first time it is seen, since the final notification can replace it
        // before the loop ends.
        await { progress = progress ?: progressOf(); finished() != null }

        assertTrue(progress!!.flags and Notification.FLAG_ONGOING_EVENT != 0)
        assertEquals(100, progress!!.extras.getInt(Notification.EXTRA_PROGRESS_MAX))
        assertEquals("取消", progress!!.actions[0].title)
        val done = finished()!!
        assertEquals("下载文件: demo.bin", title(done))
        assertEquals("下载成功，点击打开", text(done))
        assertArrayEquals(data, File(dir, "demo.bin").readBytes())
        // The open intent targets a content URI under the com.twilight authority with read
        // permission granted, and querying that URI reports the file's name and byte size.
        val open = shadowOf(done.contentIntent).savedIntent
        assertEquals(Intent.ACTION_VIEW, open.action)
        assertEquals("com.twilight", open.data!!.authority)
        assertTrue(open.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION != 0)
        app.contentResolver.query(open.data!!, null, null, null, null)!!.use {
            it.moveToFirst()
            assertEquals("demo.bin", it.getString(it.getColumnIndex(OpenableColumns.DISPLAY_NAME)))
            assertEquals(data.size.toLong(), it.getLong(it.getColumnIndex(OpenableColumns.SIZE)))
        }
        // The first request is HEAD, and the GET after it sends no Range because no partial file
        // existed.
        assertEquals("HEAD", server.takeRequest().method)
        assertNull(server.takeRequest().headers["Range"])
        assertTrue(shadowOf(service.get()).isStoppedBySelf)
    }

    @Test
    fun existingFilesAreResumedRenamedOrRefetched() {
        serve()
        dir.mkdirs()
        // A 100000-byte prefix on disk makes the service resume: its GET sends bytes=100000- and
        // the file ends up complete.
        File(dir, "r.bin").writeBytes(data.copyOf(100_000))
        download("r.bin")
        assertArrayEquals(data, File(dir, "r.bin").readBytes())
        // Skips the HEAD request so the next one taken is the GET.
        server.takeRequest()
        assertEquals("bytes=100000-", server.takeRequest().headers["Range"])
        File(dir, "i.bin").writeBytes(data.copyOf(100_000))
        download("i.bin", "/all") // the server ignores the Range and sends the whole file with 200
        // The file still matches, so on a 200 answer the service writes from the start instead of
        // appending to the 100000 bytes already there.
        assertArrayEquals(data, File(dir, "i.bin").readBytes())

        // A complete file with the same name is kept untouched, and the new download goes to a
        // name with (1) inserted before the extension.
        File(dir, "a.bin").writeBytes(data)
        assertEquals("下载文件: a (1).bin", title(download("a.bin")))
        assertArrayEquals(data, File(dir, "a (1).bin").readBytes())
        assertArrayEquals(data, File(dir, "a.bin").readBytes())

        // Without Accept-Ranges the 1000-byte partial p.bin is not resumed; the whole file is
        // fetched and replaces it.
        ranges = false
        File(dir, "p.bin").writeBytes(ByteArray(1000) { 7 })
        download("p.bin")
        assertArrayEquals(data, File(dir, "p.bin").readBytes())
    }

    @Test
    fun failedHeadOrGetShowsNetworkError() {
        serve()
        // A 500 on HEAD and a 404 on GET both end as 下载失败: NETWORK_ERROR.
        headCode = 500
        assertEquals("下载失败: NETWORK_ERROR", text(download("h.bin")))
        headCode = 200
        getCode = 404
        val failed = download("g.bin")
        assertEquals("下载失败: NETWORK_ERROR", text(failed))
        // The failure notification is not ongoing, and no g.bin is left on disk.
        assertTrue(failed.flags and Notification.FLAG_ONGOING_EVENT == 0)
        assertFalse(File(dir, "g.bin").exists())
    }

    @Test
    fun cancelActionStopsAndDeletesThePartialFile() {
        serve()
        val service = start(intent("c.bin", "/slow"))
        await { progressOf() != null }
        assertTrue(File(dir, "c.bin").exists())
        // The first action of the progress notification is cancel; its saved intent is replayed as
        // start id 2 on the running service.
        service.withIntent(shadowOf(progressOf()!!.actions[0].actionIntent).savedIntent).startCommand(0, 2)
        // Cancel must remove both the notification and the partial file.
        await { nm.size() == 0 && !File(dir, "c.bin").exists() }
        assertTrue(shadowOf(service.get()).isStoppedBySelf)
    }

    @Test
    fun incompleteStartDoesNothingAndServiceStopsWhenNoJobIsLeft() {
        serve()
        // Dropping any one of the URL, file name or directory makes the start do nothing: no
        // notification and no request to the server.
        for (key in listOf(DownloadService.EXTRA_URL, DownloadService.EXTRA_FILE_NAME, DownloadService.EXTRA_DIRECTORY_PATH)) {
            start(intent("x.bin").apply { removeExtra(key) })
        }
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(0, nm.size())
        assertEquals(0, server.requestCount)

        // Two jobs run on one service: fast.bin finishes while slow.bin is still going, and the
        // service stops itself and leaves the foreground only after the second success.
        val service = start(intent("slow.bin", "/slow")).withIntent(intent("fast.bin")).startCommand(0, 2)
        await { nm.allNotifications.any { title(it) == "下载文件: fast.bin" && text(it).startsWith("下载成功") } }
        assertFalse(shadowOf(service.get()).isStoppedBySelf)
        assertFalse(shadowOf(service.get()).isForegroundStopped) // slow.bin still runs in the foreground
        await { nm.allNotifications.count { text(it).startsWith("下载成功") } == 2 }
        assertTrue(shadowOf(service.get()).isStoppedBySelf)
        assertTrue(shadowOf(service.get()).isForegroundStopped)
    }

    @Test
    fun firstDownloadAsksForNotificationsOnce() {
        serve()
        nm.setNotificationsEnabled(false)
        shadowOf(app).grantPermissions(android.Manifest.permission.FOREGROUND_SERVICE) // granted at install on a device
        val main = Robolectric.buildActivity(Main::class.java).setup().get()
        // On the first download with notifications off, the activity opens the notification
        // settings for com.twilight, shows a toast and stores notification_permission_requested in
        // the download preferences.
        main.startBackgroundDownload(server.url("/f").toString(), dir.path, "n.bin")
        val asked = shadowOf(main).nextStartedActivity
        assertEquals(Settings.ACTION_APP_NOTIFICATION_SETTINGS, asked.action)
        assertEquals("com.twilight", asked.getStringExtra(Settings.EXTRA_APP_PACKAGE))
        assertTrue(ShadowToast.showedToast("请允许通知权限以查看下载进度"))
        assertTrue(app.getSharedPreferences("download", 0).getBoolean("notification_permission_requested", false))
        shadowOf(main).clearNextStartedActivities()
        // Before API 26 only the app details page exists, and it matches only a package URI.
        shadowOf(app).checkActivities(true)
        // Once unresolved starts fail, the notification-settings action has no handler here, so
        // checkNotificationPermission falls back to this details page with a package:com.twilight
        // URI.
        val details = ComponentName("s", "s.D")
        shadowOf(app.packageManager).addActivityIfNotPresent(details)
        shadowOf(app.packageManager).addIntentFilterForActivity(details,
            IntentFilter(Settings.ACTION_APPLICATION_DETAILS_SETTINGS).apply { addCategory(Intent.CATEGORY_DEFAULT); addDataScheme("package") })
        main.checkNotificationPermission()
        assertEquals("package:com.twilight", shadowOf(main).nextStartedActivity.dataString)
        val toasts = shadowOf(app).shownToasts.size

        // The stored flag stops a second prompt: no activity starts, exactly one new toast
        // appears, and both calls have started the service.
        main.startBackgroundDownload(server.url("/f").toString(), dir.path, "n.bin")
        assertNull(shadowOf(main).nextStartedActivity)
        assertEquals(toasts + 1, shadowOf(app).shownToasts.size)
        assertEquals("下载任务已在后台开始", ShadowToast.getTextOfLatestToast())
        assertEquals(2, shadowOf(app).allStartedServices.size)
    }
}
