package com.ralvenix

object TimeUtil {
    /**
     * Input in milliseconds. Example: 125000 -> "2:05"; minutes are not padded.
     */
    fun toMinSec(origin: Int): String {
        val sec = (origin / 1000L) % 60L
        val min = (origin / 1000L) / 60L
        return String.format("%d:%02d", min, sec)
    }
}
