/*
 * Models the stages of a download as a sealed set of immutable data classes, so a `when` over
 * DownloadState can cover every variant without an else branch.
 */
package com.ralvenix.download

import java.io.File

/**
 * 下载状态的密封类，定义了下载过程中的所有可能状态及携带的数据。
 * 所有状态都关联到一个唯一的JobID。
 */
sealed class DownloadState {
    /**
     * Each variant takes this through its constructor, so consumers can route any state to its job
     * without a cast.
     */
    abstract val jobId: JobID

    /** 空闲状态，代表任务尚未开始执行。 */
    data class Idle(override val jobId: JobID) : DownloadState()

    /** 进度状态：下载正在进行。 */
    data class InProgress(
        val progress: Int, val downloadedBytes: Long, val totalBytes: Long, val speed: String,
        override val jobId: JobID
    ) : DownloadState()

    /** 完成状态：下载成功，并携带最终文件。 */
    data class Success(val file: File, override val jobId: JobID) : DownloadState()

    /** 错误状态：下载过程中发生故障，并携带错误信息和分类。 */
    data class Failure(
        val errorType: ErrorType, val throwable: Throwable,
        override val jobId: JobID
    ) : DownloadState()

    /** 取消状态：任务被主动取消。 */
    data class Canceled(override val jobId: JobID) : DownloadState()
}
