package com.ralvenix.codec

import java.io.File
import java.nio.charset.Charset
import java.util.regex.Pattern

// 定义一个类用于转换SRT到ASS
class SrtConverter {

    // hh:mm:ss,mmm, shared by the timing-line check and formatTime
    private val timeRegEx = Pattern.compile("(\\d{2}):(\\d{2}):(\\d{2}),(\\d{3})")

    // 主要转换方法，接收SRT字符串，返回ASS格式的字符串
    fun convert(input: String): String {
        val lines = input.lines() // 兼容 \r\n 换行
        val subtitles = parseSrt(lines)
        return generateAss(subtitles)
    }

    // Convert SRT file to ASS file
    fun convertSrtToAss(inputFile: String, outputFile: String) {
        val lines = File(inputFile).readLines(Charset.forName("UTF-8"))
        val subtitles = parseSrt(lines)
        val assContent = generateAss(subtitles)
        File(outputFile).writeText(assContent, Charset.forName("UTF-8"))
    }

    // 解析SRT文本到字幕行数据结构
    private fun parseSrt(lines: List<String>): List<SubtitleLine> {
        val subtitles = mutableListOf<SubtitleLine>()
        var currentIndex = 0
        // Set by a timing line and cleared by a blank line: the lines between are text.
        var inText = false
        var startTime = ""
        var endTime = ""
        val textBuilder = StringBuilder()
        for (line in lines.map { it.removePrefix("\uFEFF") }) { // 去掉 UTF-8 BOM
            when {
                // A blank line closes the cue; index and times carry over to the next cue if it
                // lacks its own.
                line.isBlank() -> {
                    inText = false
                    if (textBuilder.isNotEmpty()) {
                        subtitles.add(
                            SubtitleLine(
                                index = currentIndex,
                                startTime = startTime,
                                endTime = endTime,
                                text = textBuilder.toString().trim()
                            )
                        )
                        textBuilder.clear()
                    }
                }

                // A line made only of digits is the cue index unless it follows the timing line.
                !inText && line.matches(Regex("\\d+")) -> currentIndex = line.toInt()
                // The timing line holds an hh:mm:ss,mmm stamp and the " --> " separator; a text line
                // with a stamp but no separator stays text.
                line.contains(" --> ") && timeRegEx.matcher(line).find() -> {
                    inText = true
                    val times = line.split(" --> ")
                    startTime = formatTime(times[0])
                    endTime = formatTime(times[1])
                }

                else -> textBuilder.append(if (textBuilder.isEmpty()) "" else "\\N").append(line) // 行间加换行符
            }
        }
        // 最后一条字幕后可能没有空行
        if (textBuilder.isNotEmpty()) {
            subtitles.add(
                SubtitleLine(
                    index = currentIndex,
                    startTime = startTime,
                    endTime = endTime,
                    text = textBuilder.toString().trim()
                )
            )
        }
        return subtitles
    }

    // 将SRT时间格式化为ASS时间格式 (H:MM:SS.cc，厘秒)
    private fun formatTime(time: String): String {
        // Example: "00:01:02,500" becomes "0:01:02.50".
        val m = timeRegEx.matcher(time)
        if (!m.find()) return time.replace(",", ".")
        return "${m.group(1).toInt()}:${m.group(2)}:${m.group(3)}.${m.group(4).substring(0, 2)}"
    }

    // 生成ASS格式的字符串
    private fun generateAss(subtitles: List<SubtitleLine>): String {
        // Dialogue lines name the style "Default", which must match the Style line; Alignment 2
        // places text bottom-centre.
        return """
        [Script Info]
        ScriptType: v4.00+
        Collisions: Normal
        PlayDepth: 0
        
        [V4+ Styles]
        Format: Name, Fontname, Fontsize, PrimaryColour, SecondaryColour, OutlineColour, BackColour, Bold, Italic, Underline, StrikeOut, ScaleX, ScaleY, Spacing, Angle, BorderStyle, Outline, Shadow, Alignment, MarginL, MarginR, MarginV, Encoding
        Style: Default,Arial,20,&H00FFFFFF,&H000000FF,&H00000000,&H00000000,0,0,0,0,100,100,0,0,1,1,3,2,30,30,10,1
        
        [Events]
        Format: Layer, Start, End, Style, Actor, MarginL, MarginR, MarginV, Effect, Text
    """.trimIndent() + "\n" +
            subtitles.joinToString("\n") {
                "Dialogue: 0,${it.startTime},${it.endTime},Default,,0,0,0,,${it.text}"
            }
    }
}
