package com.ralvenix.download

/** 下载任务的唯一标识符。 */
@JvmInline
value class JobID(val value: String)
