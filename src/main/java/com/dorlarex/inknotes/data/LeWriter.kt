/*
 * Encodes values little-endian into a buffer fixed at construction; overrunning it throws, and
 * bytes() returns the buffer itself only when exactly full.
 */
package com.dorlarex.inknotes.data

/** Internal: little-endian byte buffer writer (pre-sized). */
internal class LeWriter(size: Int) {
    private val b = ByteArray(size)
    private var p = 0
    fun int_(v: Int) {
        b[p] = v.toByte(); b[p + 1] = (v ushr 8).toByte()
        b[p + 2] = (v ushr 16).toByte(); b[p + 3] = (v ushr 24).toByte(); p += 4
    }
    fun long_(v: Long) { int_(v.toInt()); int_((v ushr 32).toInt()) }
    fun float_(v: Float) = int_(v.toRawBits())
    /**
     * Length-prefixed, the layout LeReader.string() reads back.
     */
    fun bytes(v: ByteArray) { int_(v.size); System.arraycopy(v, 0, b, p, v.size); p += v.size }
    fun bytes(): ByteArray = if (p == b.size) b else b.copyOf(p)
}
