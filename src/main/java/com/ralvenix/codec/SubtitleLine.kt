package com.ralvenix.codec

// 定义一个数据类来表示字幕行
data class SubtitleLine(val index: Int, val startTime: String, val endTime: String, val text: String)
