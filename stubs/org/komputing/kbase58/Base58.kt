// Stands in for org.komputing:kbase58 (no registry serves it here): Base58 with Bitcoin's alphabet,
// each leading zero byte written as '1'.
package org.komputing.kbase58

import java.math.BigInteger

private const val ALPHABET = "123456789ABCDEFGHJKLMNPQRSTUVWXYZabcdefghijkmnopqrstuvwxyz"
private val BASE = BigInteger.valueOf(58)

fun ByteArray.encodeToBase58String(): String {
    val zeros = takeWhile { it == 0.toByte() }.size
    var value = BigInteger(1, this)
    val digits = StringBuilder()
    while (value.signum() > 0) {
        val (quotient, remainder) = value.divideAndRemainder(BASE)
        digits.append(ALPHABET[remainder.toInt()])
        value = quotient
    }
    return "1".repeat(zeros) + digits.reverse()
}

fun String.decodeBase58(): ByteArray {
    val zeros = takeWhile { it == '1' }.length
    var value = BigInteger.ZERO
    for (c in this) {
        val digit = ALPHABET.indexOf(c)
        require(digit >= 0) { "Invalid Base58 character '$c'" }
        value = value.multiply(BASE).add(BigInteger.valueOf(digit.toLong()))
    }
    val bytes = if (value.signum() == 0) ByteArray(0) else value.toByteArray().dropWhile { it == 0.toByte() }.toByteArray()
    return ByteArray(zeros) + bytes
}
