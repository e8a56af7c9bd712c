/*
 * Downloads a URL into a file on a background coroutine for each call, sends state changes to a
 * listener on the main thread, and returns an id that the caller can use to cancel. Each job first
 * sends HEAD to read Content-Length and Accept-Ranges. It then decides whether to append to a
 * partial file, start a new numbered file, or restart from scratch, and finally sends GET with an
 * optional Range header. handleResponse streams the body to disk, throttles progress updates and
 * computes speed since the last update. Jobs stay in a shared concurrent map from launch until
 * their finally block, and cancel() looks them up there; the chosen file is deleted if an
 * exception escapes after it was picked.
 */
package com.ralvenix.download

import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.net.HttpURLConnection
import java.util.UUID
import java.util.concurrent.CancellationException
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response

/**
 * 一个核心的下载管理器，提供下载、续传和取消功能。
 */
object DownloadManager {
    /**
     * A single client is shared by every download started through this object.
     */
    private val okHttpClient = OkHttpClient.Builder().build()
    /**
     * Entries exist only while a job is running; once a job's finally block has removed its entry,
     * cancel() for that id does nothing.
     */
    private val downloadJobs = ConcurrentHashMap<JobID, Job>()
    // 使用 SupervisorJob，这样一个子任务的失败不会取消其他正在进行的下载
    private val downloadScope = CoroutineScope(Dispatchers.IO + SupervisorJob())

    /**
     * 从URL开始一个文件下载。支持断点续传和文件名重复处理。
     *
     * @param url 下载地址。
     * @param fileName 想要的文件名，HEAD请求成功后会再次验证。
     * @param directoryPath 要将文件保存到的目录。
     * @param referer 可选的Referer头。
     * @param listener 下载状态更新的回调。
     * @return 一个唯一的任务ID，可用于取消下载。
     */
    @JvmStatic
    fun download(
        url: String,
        fileName: String,
        directoryPath: String,
        referer: String?,
        listener: (DownloadState) -> Unit
    ): JobID {
        // A random UUID string, so ids from separate calls do not collide in the map.
        val jobId = JobID(UUID.randomUUID().toString())
        // Started only once stored, so the finally below always finds the entry it removes.
        val job = downloadScope.launch(start = CoroutineStart.LAZY) {
            var targetFile: File? = null
            // This flag stays false until a target file is chosen, so failures before that point
            // never delete a user's existing file.
            var cleanupNeeded = false

            try {
                val directory = File(directoryPath)
                // Two jobs may create the same directory at once, so only a missing one is an error.
                if (!directory.mkdirs() && !directory.isDirectory) {
                    throw IOException("Failed to create directory: $directoryPath")
                }

                // =======================================================
                // Phase 1: 发送HEAD请求获取元数据
                // =======================================================
                val headRequestBuilder = Request.Builder().url(url)
                // The same optional Referer is also added to the GET request below, so both
                // requests present the same origin.
                if (referer != null) headRequestBuilder.header("Referer", referer)
                // execute() blocks, which is acceptable because the scope runs on Dispatchers.IO.
                val headResponse = okHttpClient.newCall(headRequestBuilder.head().build()).execute()

                // Any non-2xx HEAD status aborts the job before a file is touched; the exception
                // goes to the generic catch below.
                if (!headResponse.isSuccessful) {
                    headResponse.close()
                    throw IOException("HEAD request failed: ${headResponse.code}")
                }

                // 1. 校验文件名
                if (fileName.isBlank()) {
                    headResponse.close()
                    throw IOException("Could not determine a valid filename.")
                }

                // 2. 获取总大小和是否支持续传
                val totalBytesFromServer = headResponse.header("Content-Length")?.toLongOrNull() ?: -1
                // Resuming needs the exact value "bytes"; a missing header or "none" disables it.
                val isResumable = headResponse.header("Accept-Ranges") == "bytes"
                // Only the headers are needed, so the HEAD response is closed here before any file
                // logic.
                headResponse.close()

                // 3. 处理文件名和现有文件
                var downloadedBytes = 0L
                val potentialFile = File(directoryPath, fileName)

                if (potentialFile.exists()) {
                    val currentFileSize = potentialFile.length()
                    // A server length of -1 means unknown, so an existing file is never treated as
                    // complete in that case. Example: 5000 local bytes with Content-Length 5000
                    // leads to a numbered file.
                    if (totalBytesFromServer != -1L && currentFileSize >= totalBytesFromServer) {
                        // 文件已存在且已完整，创建带后缀的新文件
                        targetFile = getUniqueFile(directoryPath, fileName)
                        // downloadedBytes 保持为 0，从头开始下载
                    } else if (isResumable) {
                        // 文件不完整但支持续传
                        targetFile = potentialFile
                        // The next write continues at the current length. Example: 3000 of 8000
                        // bytes on disk sends "bytes=3000-".
                        downloadedBytes = currentFileSize
                    } else {
                        // 不完整但不支持续传，删除旧文件重头开始
                        potentialFile.delete()
                        // The same path is reused; the stream later opens it without append
                        // because the offset is 0.
                        targetFile = potentialFile
                    }
                } else {
                    // 文件不存在，直接创建
                    targetFile = potentialFile
                }

                cleanupNeeded = true // 从这里开始，任何错误都应该清理这个targetFile

                // =======================================================
                // Phase 2: 发送GET请求下载文件内容
                // =======================================================
                val getRequestBuilder = Request.Builder().url(url)
                if (referer != null) getRequestBuilder.header("Referer", referer)

                // A Range header is sent only when the server advertised byte ranges and there is
                // something to continue from.
                if (isResumable && downloadedBytes > 0) {
                    getRequestBuilder.header("RANGE", "bytes=$downloadedBytes-")
                }

                val response = okHttpClient.newCall(getRequestBuilder.build()).execute()
                // A server that ignores the Range answers 200 with the whole file, written from the start.
                val resumedBytes = if (response.code == HttpURLConnection.HTTP_PARTIAL) downloadedBytes else 0L
                // resumedBytes decides append mode and the starting count for progress.
                handleResponse(response, targetFile, resumedBytes, totalBytesFromServer, jobId, listener)
                // 下载流程正常结束，保留文件
                cleanupNeeded = false

            } catch (e: CancellationException) {
                // ensureActive() inside handleResponse throws this when cancel() is called, so
                // coroutine cancellation ends here and not in the generic catch.
                dispatchState(listener, DownloadState.Canceled(jobId))
                // 若 cleanupNeeded 为 true，会在 finally 中清理文件
            } catch (e: Exception) {
                // The type is chosen from the message text; only the directory-creation message
                // contains "directory", so HEAD and GET status failures count as network errors.
                val errorType = if (e.message?.contains("directory") == true) ErrorType.DISK_IO_ERROR else ErrorType.NETWORK_ERROR
                dispatchState(listener, DownloadState.Failure(errorType, e, jobId))
            } finally {
                // The entry is removed whether the job succeeded, failed or was cancelled.
                downloadJobs.remove(jobId)
                // 检查下载是否被取消或失败以清理文件
                if (cleanupNeeded) {
                    // 确保使用 NonCancellable 上下文执行清理，防止在取消过程中无法删除文件
                    withContext(NonCancellable) {
                        targetFile?.delete()
                    }
                }
            }
        }
        downloadJobs[jobId] = job
        // The job is started only after it is stored, so an immediate cancel() finds it.
        job.start()
        return jobId
    }

    private suspend fun handleResponse(
        response: Response,
        targetFile: File,
        downloadedBytes: Long,
        totalBytesFromServer: Long,
        jobId: JobID,
        listener: (DownloadState) -> Unit
    ) {
        // The response is closed before the exception propagates to download's catch.
        if (!response.isSuccessful) throw IOException("Request failed: ${response.code}").also { response.close() }
        val body = response.body

        val contentLength = body.contentLength()
        // Without a HEAD length, the body length plus the resumed offset is used. Example: offset
        // 0 and body 2048 gives 2048.
        val totalBytes = if (totalBytesFromServer != -1L) totalBytesFromServer else downloadedBytes + contentLength
        try {
            body.byteStream().use { input ->
                // 续传时追加写入文件，否则从头写入
                FileOutputStream(targetFile, downloadedBytes > 0).use { output ->
                    val buffer = ByteArray(8 * 1024)
                    var bytesRead: Int
                    // Counting starts at the resumed offset, so percentages cover the whole file
                    // and not just this request.
                    var totalDownloaded = downloadedBytes
                    var lastProgressBytes = downloadedBytes
                    var lastProgressTime = System.currentTimeMillis()

                    // read() returns -1 at the end of the stream, which ends the loop.
                    while (input.read(buffer).also { bytesRead = it } != -1) {
                        // 协作式取消：在每次循环迭代中检查协程是否已被取消
                        currentCoroutineContext().ensureActive()

                        output.write(buffer, 0, bytesRead)
                        totalDownloaded += bytesRead

                        val currentTime = System.currentTimeMillis()
                        val timeDelta = currentTime - lastProgressTime
                        // 每 500ms 或完成时发送进度
                        if (timeDelta > 500 || (totalBytes != -1L && totalDownloaded == totalBytes)) {
                            // Example: 512000 of 1024000 bytes gives 50; an unknown or zero total
                            // reports -1.
                            val percentage = if (totalBytes > 0) (totalDownloaded * 100 / totalBytes).toInt() else -1
                            // 速度按上次进度回调以来的增量计算
                            val speed = calculateSpeed(totalDownloaded - lastProgressBytes, timeDelta)
                            lastProgressTime = currentTime
                            dispatchState(
                                listener,
                                DownloadState.InProgress(
                                    percentage,
                                    totalDownloaded,
                                    totalBytes,
                                    formatSpeed(speed),
                                    jobId
                                )
                            )
                            // Resetting the base after each update keeps speed a recent rate and
                            // not an average since the start.
                            lastProgressBytes = totalDownloaded
                        }
                    }
                }
            }

            // 下载完成前再次检查是否取消
            currentCoroutineContext().ensureActive()
            // Success is sent only after the stream ends and cancellation has been checked once
            // more.
            dispatchState(listener, DownloadState.Success(targetFile, jobId))

        } catch (e: IOException) {
            // Read or write errors while streaming are reported here as disk errors, and the
            // method returns normally.
            dispatchState(listener, DownloadState.Failure(ErrorType.DISK_IO_ERROR, e, jobId))
        }
    }

    /**
     * 如果目标文件已存在，通过添加数字后缀来查找唯一的文件名。
     * 例如：image.jpg -> image (1).jpg
     */
    private fun getUniqueFile(directoryPath: String, originalFileName: String): File {
        // If the requested name is free, it is used unchanged.
        var file = File(directoryPath, originalFileName)
        if (!file.exists()) {
            return file
        }

        val nameWithoutExtension = file.nameWithoutExtension
        val extension = file.extension
        var counter = 1

        // The counter increases until a name is free. Example: with "image.jpg" and "image
        // (1).jpg" taken, the result is "image (2).jpg"; "README" becomes "README (1)".
        while (file.exists()) {
            val newFileName = if (extension.isNotEmpty()) {
                "$nameWithoutExtension ($counter).$extension"
            } else {
                "$nameWithoutExtension ($counter)"
            }
            file = File(directoryPath, newFileName)
            counter++
        }
        return file
    }

    /**
     * 通过其唯一的[JobID]取消正在进行的下载。
     * 这将取消协程，并触发其finally块中的文件清理。
     * @param jobId 必须取消的下载的ID。
     */
    @JvmStatic
    fun cancel(jobId: JobID) {
        // An unknown or finished id is ignored.
        downloadJobs[jobId]?.cancel()
    }

    /**
     * 确保所有下载回调都在主（UI）线程上运行。
     */
    private suspend fun dispatchState(listener: (DownloadState) -> Unit, state: DownloadState) =
        withContext(Dispatchers.Main + NonCancellable) { listener(state) }

    /**
     * 格式化下载速度。
     */
    private fun formatSpeed(bytesPerSecond: Double): String {
        return when {
            // Units step by 1024. Example: 1536 B/s is shown as "1.50 KB/s".
            bytesPerSecond < 1024 -> String.format("%.2f B/s", bytesPerSecond)
            bytesPerSecond < 1024 * 1024 -> String.format("%.2f KB/s", bytesPerSecond / 1024)
            else -> String.format("%.2f MB/s", bytesPerSecond / (1024 * 1024))
        }
    }

    /**
     * 计算下载速度（每秒字节数）。
     */
    private fun calculateSpeed(bytes: Long, timeMillis: Long): Double {
        // A zero or negative interval returns 0.0 instead of dividing by zero.
        if (timeMillis <= 0) return 0.0
        // Milliseconds are converted to seconds. Example: 2048 bytes in 250 ms gives 8192.0.
        return bytes / (timeMillis / 1000.0)
    }
}
