/*
 * Hands a download to DownloadService through a foreground-service start intent, and on the first
 * call only, sends the user to system settings screens for notification and foreground-service
 * access. startBackgroundDownload reads a one-time flag from the "download" shared preferences,
 * runs both checks, sets the flag, and then always sends the start intent. The two check functions
 * also work when called on their own.
 */
package com.ralvenix.download

import android.Manifest
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.widget.Toast
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat
import androidx.core.content.edit

// 启动后台下载的入口
fun Context.startBackgroundDownload(
    url: String,
    directoryPath: String,
    fileName: String,
    referer: String? = null
) {
    // 检查一下通知权限的事儿
    val prefs = getSharedPreferences("download", Context.MODE_PRIVATE)
    // The flag is set right after the checks, whatever the user picks there, so later calls skip
    // the settings screens even if access is still off.
    if (!prefs.getBoolean("notification_permission_requested", false)) {
        // 看看当前的通知权限有没有开
        checkNotificationPermission()

        checkForegroundServicePermission()

        prefs.edit {
            putBoolean("notification_permission_requested", true)
        }
        Toast.makeText(this, "请允许通知权限以查看下载进度", Toast.LENGTH_LONG).show()
    }

    // These extra keys are the ones DownloadService.onStartCommand reads. A null referer is passed
    // along and comes back as null on the service side.
    val intent = Intent(this, DownloadService::class.java).apply {
        action = DownloadService.ACTION_START_DOWNLOAD
        putExtra(DownloadService.EXTRA_URL, url)
        putExtra(DownloadService.EXTRA_FILE_NAME, fileName)
        putExtra(DownloadService.EXTRA_DIRECTORY_PATH, directoryPath)
        putExtra(DownloadService.EXTRA_REFERER, referer)
    }
    // On O and up the service must call startForeground soon after this. DownloadService does that
    // in startDownloadJob before it starts the job.
    ContextCompat.startForegroundService(this, intent)
    Toast.makeText(this, "下载任务已在后台开始", Toast.LENGTH_SHORT).show()
}

// 检查一下前台服务权限的事儿
fun Context.checkForegroundServicePermission() {
    // Below Android P the check is skipped completely and nothing opens.
    if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.P) {
        val hasPermission = ContextCompat.checkSelfPermission(
            this,
            Manifest.permission.FOREGROUND_SERVICE
        ) == PackageManager.PERMISSION_GRANTED

        if (!hasPermission) {
            // 这里涉及到 UI 交互，上下文里最好是 Activity
            startActivity(Intent(android.provider.Settings.ACTION_MANAGE_OVERLAY_PERMISSION))
        }
    }
}

// 检查一下通知权限的事儿
fun Context.checkNotificationPermission() {
    val notificationManager = NotificationManagerCompat.from(this)
    // Nothing happens when notifications are already enabled.
    if (!notificationManager.areNotificationsEnabled()) {
        // 通知权限没开，跳转去设置
        val intent = Intent()
        try {
            // 先尝试跳到具体的应用通知设置页
            intent.action = android.provider.Settings.ACTION_APP_NOTIFICATION_SETTINGS
            intent.putExtra(android.provider.Settings.EXTRA_APP_PACKAGE, packageName)
            intent.putExtra(
                android.provider.Settings.EXTRA_CHANNEL_ID,
                applicationInfo.uid
            )
            intent.putExtra("app_package", packageName)
            intent.putExtra("app_uid", applicationInfo.uid)
            startActivity(intent)
        } catch (e: Exception) {
            // The same intent object is reused, so extras put on it above stay on it. Only the
            // action and data change for the app details page.
            e.printStackTrace()
            // 跳不过去就去应用详情页
            intent.action = android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS
            intent.data = android.net.Uri.fromParts("package", packageName, null) // 详情页只匹配 package: URI
            intent.putExtra("package", packageName)
            startActivity(intent)
        }
    }
}
