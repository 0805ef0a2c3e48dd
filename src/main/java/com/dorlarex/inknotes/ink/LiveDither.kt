package com.dorlarex.inknotes.ink

/**
 * Ordered Bayer dithering: a darkness level picks how many cells of an [N]×[N] tile are inked.
 */
object LiveDither {
    const val N = 8

    /** 8×8 Bayer threshold matrix with ranks 0..63, built by recursive doubling. */
    val BAYER8 = IntArray(N * N).also { m ->
        m[0] = 0
        // Each pass quadruples the grid, with quadrants 4M, 4M+2 on top and 4M+3, 4M+1 below, so
        // 1×1 [0] becomes 2×2 [0 2 / 3 1].
        var size = 1
        while (size < N) {
            val next = IntArray(size * 2 * size * 2)
            for (y in 0 until size) for (x in 0 until size) {
                val v = m[y * size + x] * 4
                val o = y * 2 * size + x
                next[o] = v
                next[o + size] = v + 2
                next[o + size * 2 * size] = v + 3
                next[o + size * 2 * size + size] = v + 1
            }
            // next holds at most 64 entries, so it fits in m; the loop above read only the old
            // size×size prefix.
            System.arraycopy(next, 0, m, 0, next.size)
            size *= 2
        }
    }

    /** True where a cell of the [N]×[N] tile is inked at [darkness] (clamped to 0..1). */
    fun mask(darkness: Float): BooleanArray {
        // Ranks 0..63 are distinct, so exactly t cells are inked: darkness 0.5 gives t = 32, 0
        // gives none, 1 gives all 64.
        val t = Math.round(darkness.coerceIn(0f, 1f) * N * N)
        return BooleanArray(N * N) { BAYER8[it] < t }
    }
}
