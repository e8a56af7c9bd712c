// Stands in for com.takwolf.morsecoder.MorseCoder (no registry serves it here): international Morse code,
// characters separated by spaces and a space written as "/"; a character with no Morse code is written as
// its code point in binary ('.' for 0, '-' for 1, at least 8 signs, longer than any Morse code), so any
// text round-trips, letters coming back upper case.
package com.takwolf.morsecoder

class MorseCoder {

    private val codes = mapOf(
        'A' to ".-", 'B' to "-...", 'C' to "-.-.", 'D' to "-..", 'E' to ".", 'F' to "..-.", 'G' to "--.",
        'H' to "....", 'I' to "..", 'J' to ".---", 'K' to "-.-", 'L' to ".-..", 'M' to "--", 'N' to "-.",
        'O' to "---", 'P' to ".--.", 'Q' to "--.-", 'R' to ".-.", 'S' to "...", 'T' to "-", 'U' to "..-",
        'V' to "...-", 'W' to ".--", 'X' to "-..-", 'Y' to "-.--", 'Z' to "--..",
        '0' to "-----", '1' to ".----", '2' to "..---", '3' to "...--", '4' to "....-", '5' to ".....",
        '6' to "-....", '7' to "--...", '8' to "---..", '9' to "----.",
        '.' to ".-.-.-", ',' to "--..--", '?' to "..--..", '\'' to ".----.", '!' to "-.-.--", '/' to "-..-.",
        '(' to "-.--.", ')' to "-.--.-", '&' to ".-...", ':' to "---...", ';' to "-.-.-.", '=' to "-...-",
        '+' to ".-.-.", '-' to "-....-", '_' to "..--.-", '"' to ".-..-.", '$' to "...-..-", '@' to ".--.-."
    )
    private val chars = codes.entries.associate { (char, code) -> code to char }

    fun encode(text: String): String {
        val tokens = mutableListOf<String>()
        var i = 0
        while (i < text.length) {
            val codePoint = text.codePointAt(i)
            i += Character.charCount(codePoint)
            val char = codePoint.toChar().uppercaseChar()
            tokens += when {
                codePoint == ' '.code -> "/"
                codePoint < 0x80 && char in codes -> codes.getValue(char)
                else -> Integer.toBinaryString(codePoint).padStart(8, '0')
                    .replace('0', '.').replace('1', '-')
            }
        }
        return tokens.joinToString(" ")
    }

    fun decode(morse: String): String {
        val text = StringBuilder()
        for (token in morse.trim().split(Regex("\\s+"))) {
            when {
                token.isEmpty() -> {}
                token == "/" -> text.append(' ')
                token.length >= 8 && token.all { it == '.' || it == '-' } ->
                    text.appendCodePoint(token.replace('.', '0').replace('-', '1').toInt(2))
                else -> text.append(chars[token] ?: throw IllegalArgumentException("Invalid Morse code: $token"))
            }
        }
        return text.toString()
    }
}
