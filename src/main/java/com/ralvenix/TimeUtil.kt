/*
 * Formats a millisecond count as m:ss; 65000 gives 1:05.
 */
package com.ralvenix

object TimeUtil {
    fun toMinSec(millis: Int): String {
        val sec = (millis / 1000L) % 60L
        val min = (millis / 1000L) / 60L
        return String.format("%d:%02d", min, sec)
    }
}
