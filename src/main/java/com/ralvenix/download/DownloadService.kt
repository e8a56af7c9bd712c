/*
 * Runs downloads as a foreground service, with one notification per download. A start intent
 * supplies the URL, file name, folder and optional referer. The service goes foreground with a
 * fresh notification ID and hands the job to DownloadManager along with a state callback, then
 * maps the returned JobID to that ID in activeJobs. The callback turns each DownloadState into a
 * notification update. On success, failure or cancel it drops the job and stops the service once
 * none are left. The notification's cancel button sends a cancel intent that carries the JobID
 * string back to DownloadManager.cancel.
 */
package com.ralvenix.download

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.media.MediaScannerConnection
import android.os.Build
import android.os.IBinder
import android.webkit.MimeTypeMap
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.FileProvider
import java.io.File
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicInteger

class DownloadService : Service() {

    companion object {
        const val ACTION_START_DOWNLOAD = "ACTION_START_DOWNLOAD"
        const val ACTION_CANCEL_DOWNLOAD = "ACTION_CANCEL_DOWNLOAD"
        const val EXTRA_JOB_ID = "EXTRA_JOB_ID"
        const val EXTRA_URL = "EXTRA_URL"
        const val EXTRA_FILE_NAME = "EXTRA_FILE_NAME"
        const val EXTRA_DIRECTORY_PATH = "EXTRA_DIRECTORY_PATH"
        const val EXTRA_REFERER = "EXTRA_REFERER"

        const val CHANNEL_ID = "DownloadChannel"
        /**
         * This counter is shared by every service instance in the process and starts at 1000, so
         * the first download gets 1001 and the next 1002. The IDs also serve as PendingIntent
         * request codes, which keeps each job's intents apart.
         */
        private val notificationIdGenerator = AtomicInteger(1000)
    }

    private lateinit var notificationManager: NotificationManagerCompat
    /**
     * Holds jobs that haven't ended. checkStopService stops the service only once this map is
     * empty.
     */
    private val activeJobs = ConcurrentHashMap<JobID, Int>() // 使用 JobID，并映射到 NotificationID

    override fun onCreate() {
        super.onCreate()
        notificationManager = NotificationManagerCompat.from(this)
        // The channel has to exist before anything is posted on CHANNEL_ID, so it is created once
        // here.
        createNotificationChannel()
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        when (intent?.action) {
            ACTION_START_DOWNLOAD -> {
                val url = intent.getStringExtra(EXTRA_URL)
                val fileName = intent.getStringExtra(EXTRA_FILE_NAME)
                val directoryPath = intent.getStringExtra(EXTRA_DIRECTORY_PATH)
                val referer = intent.getStringExtra(EXTRA_REFERER)
                // A start intent missing the URL, file name or folder is ignored. Only the referer
                // may be null.
                if (url != null && fileName != null && directoryPath != null) {
                    startDownloadJob(url, fileName, directoryPath, referer)
                }
            }

            ACTION_CANCEL_DOWNLOAD -> {
                val jobId = intent.getStringExtra(EXTRA_JOB_ID)
                if (jobId != null) {
                    DownloadManager.cancel(JobID(jobId))
                }
            }
        }
        // If the process is killed, the system won't recreate the service, so unfinished downloads
        // are not resumed.
        return START_NOT_STICKY
    }

    private fun startDownloadJob(url: String, fileName: String, directoryPath: String, referer: String?) {
        // Each call gets a new ID, even while other downloads are still running.
        val notificationId = notificationIdGenerator.incrementAndGet()

        // 定义状态回调处理器
        val callback: (DownloadState) -> Unit = { state ->
            when (state) {
                is DownloadState.InProgress -> {
                    // Passing jobId and notificationId makes createNotification add the cancel
                    // button. A progress of 0 shows an indeterminate bar.
                    val notification = createNotification(fileName, "下载中: ${state.progress}% - ${state.speed}", state.progress, true, jobId = state.jobId, notificationId = notificationId)
                    notificationManager.notify(notificationId, notification)
                }

                is DownloadState.Success -> {
                    // The final notification has no cancel button, and tapping it opens the file.
                    // notificationId doubles as the PendingIntent request code.
                    val finalNotification = createNotification(
                        fileName = state.file.name,
                        text = "下载成功，点击打开",
                        progress = 100,
                        isOnGoing = false,
                        pendingIntent = createOpenFileIntent(state.file, notificationId)
                    )
                    notificationManager.notify(notificationId, finalNotification)
                    notifyMediaScanner(state.file)
                    activeJobs.remove(state.jobId)
                    checkStopService()
                }

                is DownloadState.Failure -> {
                    // Because isOnGoing is false, the progress bar is removed and the user can
                    // dismiss the notification.
                    val notification = createNotification(fileName, "下载失败: ${state.errorType}", 0, false)
                    notificationManager.notify(notificationId, notification)
                    activeJobs.remove(state.jobId)
                    checkStopService()
                }

                is DownloadState.Canceled -> {
                    // A cancel removes the notification entirely and leaves no final state behind.
                    notificationManager.cancel(notificationId)
                    activeJobs.remove(state.jobId)
                    checkStopService()
                }
                // 初始化
                is DownloadState.Idle -> {}
            }
        }

        val foregroundNotification =
            createNotification(fileName, "下载准备中...", 0, true)
        // On Android 14 and up the foreground service type is passed explicitly. Older versions
        // use the two-argument form.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            startForeground(
                notificationId,
                foregroundNotification,
                ServiceInfo.FOREGROUND_SERVICE_TYPE_SPECIAL_USE
            )
        } else {
            startForeground(notificationId, foregroundNotification)
        }

        // 调用 DownloadManager 开始下载，并传入 callback
        val jobId = DownloadManager.download(url, fileName, directoryPath, referer, callback)
        activeJobs[jobId] = notificationId
    }

    private fun checkStopService() {
        if (activeJobs.isEmpty()) {
            // Only when the last job has ended does the service leave the foreground; DETACH
            // leaves the final notification on screen after that.
            stopForeground(Service.STOP_FOREGROUND_DETACH)
            // The service ends only when no tracked job is left. A download that finishes while
            // others run just updates its own notification.
            stopSelf()
        }
    }

    private fun notifyMediaScanner(file: File) {
        MediaScannerConnection.scanFile(
            applicationContext,
            arrayOf(file.absolutePath),
            null,
            null
        )
    }

    private fun createOpenFileIntent(file: File, requestCode: Int): PendingIntent {
        // packageName is used as the FileProvider authority. The provider must be declared under
        // that authority and the file must sit in one of its configured paths, otherwise
        // getUriForFile throws.
        val uri = FileProvider.getUriForFile(this, packageName, file)
        val intent = Intent(Intent.ACTION_VIEW).apply {
            val extension = file.extension
            val mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension)
            setDataAndType(uri, mimeType ?: "*/*")
            addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        }
        // FLAG_UPDATE_CURRENT with a per-download request code means a later intent under the same
        // code replaces the earlier one's extras.
        return PendingIntent.getActivity(
            this,
            requestCode,
            intent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )
    }

    private fun createNotification(
        fileName: String,
        text: String,
        progress: Int,
        isOnGoing: Boolean,
        jobId: JobID? = null,
        notificationId: Int = 0,
        pendingIntent: PendingIntent? = null
    ): Notification {
        val builder = NotificationCompat.Builder(this, CHANNEL_ID)
            .setContentTitle("下载文件: $fileName")
            .setContentText(text)
            .setSmallIcon(android.R.drawable.stat_sys_download)
            .setPriority(NotificationCompat.PRIORITY_LOW)
            .setOngoing(isOnGoing)

        if (isOnGoing) {
            // For example, 0 gives an indeterminate bar before any bytes arrive, and 37 fills the
            // bar 37 of 100.
            builder.setProgress(100, progress, progress == 0)
        } else {
            // A max of 0 hides the bar on finished or failed notifications.
            builder.setProgress(0, 0, false)
        }

        pendingIntent?.let { builder.setContentIntent(it) }

        // Only ongoing notifications that carry a job ID get a cancel button. The initial
        // foreground notification has no job ID, so it has no button.
        if (isOnGoing && jobId != null) {
            val cancelIntent = Intent(this, DownloadService::class.java).apply {
                action = ACTION_CANCEL_DOWNLOAD
                putExtra(EXTRA_JOB_ID, jobId.value)
            }
            // The cancel intent comes back to onStartCommand. Using the notification ID as request
            // code keeps one cancel intent per download.
            val cancelPendingIntent = PendingIntent.getService(
                this,
                notificationId,
                cancelIntent,
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
            )
            builder.addAction(android.R.drawable.ic_menu_close_clear_cancel, "取消", cancelPendingIntent)
        }

        return builder.build()
    }

    private fun createNotificationChannel() {
        // Channels exist only from O on. On older versions NotificationCompat ignores the channel
        // ID.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val name = "下载服务"
            val descriptionText = "用于文件下载的通知渠道"
            val importance = NotificationManager.IMPORTANCE_LOW
            val channel = NotificationChannel(CHANNEL_ID, name, importance).apply {
                description = descriptionText
            }
            val notificationManager: NotificationManager =
                getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            notificationManager.createNotificationChannel(channel)
        }
    }

    /**
     * The service only runs when started, and binding returns null.
     */
    override fun onBind(intent: Intent?): IBinder? = null
}
