/*
 * Decodes little-endian values through one advancing cursor; a short read yields 0 without moving
 * it, and a string length prefix that is negative or overruns the buffer yields null.
 */
package com.dorlarex.inknotes.data

/** Internal: little-endian byte buffer reader (malformed input → zeros/null). */
internal class LeReader(private val b: ByteArray) {
    private var p = 0
    fun remaining() = b.size - p
    fun int_(): Int {
        if (p + 4 > b.size) return 0
        val v = (b[p].toInt() and 0xff) or
            ((b[p + 1].toInt() and 0xff) shl 8) or
            ((b[p + 2].toInt() and 0xff) shl 16) or
            ((b[p + 3].toInt() and 0xff) shl 24)
        p += 4; return v
    }
    fun long_(): Long {
        // Masking to unsigned keeps a negative low word from sign-extending over the high word.
        val lo = int_().toLong() and 0xffffffffL
        val hi = int_().toLong() and 0xffffffffL
        return lo or (hi shl 32)
    }
    fun float_(): Float = Float.fromBits(int_())
    fun string(): String? {
        val n = int_(); if (n < 0 || n > b.size - p) return null
        val s = String(b, p, n, Charsets.UTF_8); p += n; return s
    }
}
