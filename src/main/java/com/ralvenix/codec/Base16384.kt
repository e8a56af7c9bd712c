/*
 * Converts text to and from base16384 by packing its UTF-8 bytes 14 bits per character. encode
 * streams bits through an accumulator and appends the length marker. decode uses the marker to
 * compute the exact byte count, which lets it drop the padding bits.
 */
package com.ralvenix.codec

/**
 * base16384: every 7 bytes become 4 UTF-16 code units of 14 bits each, from U+4E00. A last group
 * shorter than 7 bytes is padded with zero bits and followed by U+3D00 + its length (U+3D01..U+3D06).
 */
object Base16384 {

    private const val BASE = 0x4E00
    private const val MARKER = 0x3D00

    private fun encode(data: ByteArray): String {
        val out = StringBuilder((data.size + 6) / 7 * 4 + 1)
        var acc = 0
        var bits = 0
        for (b in data) {
            acc = (acc shl 8) or (b.toInt() and 0xFF)
            bits += 8
            if (bits >= 14) {
                bits -= 14
                out.append((BASE + ((acc shr bits) and 0x3FFF)).toChar())
            }
        }
        // Leftover bits are left-aligned and zero-padded. For example, 8 bytes give 64 bits: four
        // full units, then one unit holding 8 bits plus 6 zero bits, followed by the marker for 8
        // % 7 = 1.
        if (bits > 0) out.append((BASE + ((acc shl (14 - bits)) and 0x3FFF)).toChar())
        val rest = data.size % 7
        if (rest != 0) out.append((MARKER + rest).toChar())
        return out.toString()
    }

    private fun decode(text: String): ByteArray {
        var units = text.length
        // Without a marker the input is whole 7-byte groups, and each 4 units hold 56 bits, which
        // is 7 bytes.
        var size = units * 14 / 8
        if (units > 0 && text[units - 1].code in MARKER + 1..MARKER + 6) {
            val rest = text[units - 1].code - MARKER
            units--
            // 不足 7 字节的尾组占 ceil(rest * 8 / 14) 个码元
            size = (units - (rest * 8 + 13) / 14) / 4 * 7 + rest
        }
        val out = ByteArray(size)
        var acc = 0
        var bits = 0
        var n = 0
        for (i in 0 until units) {
            val v = text[i].code - BASE
            require(v in 0..0x3FFF) { "not base16384: U+%04X at %d".format(text[i].code, i) }
            acc = (acc shl 14) or v
            bits += 14
            // The n < size guard discards the padding bits of the last unit.
            while (bits >= 8 && n < size) {
                bits -= 8
                out[n++] = (acc shr bits).toByte()
            }
        }
        return out
    }

    fun encodeToString(input: String): String = encode(input.toByteArray(Charsets.UTF_8))

    fun decodeFromString(encoded: String): String = String(decode(encoded), Charsets.UTF_8)
}
