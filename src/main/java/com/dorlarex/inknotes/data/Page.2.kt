package com.dorlarex.inknotes.data

import android.graphics.Matrix

import com.dorlarex.inknotes.ink.Stroke

import kotlin.math.abs
import kotlin.math.sqrt

/** Display name of this template. */
fun Template.label(): String = when (this) {
    Template.BLANK -> "Blank"
    Template.RULED -> "Ruled"
    Template.GRID -> "Grid"
    Template.DOTTED -> "Dotted"
}

/** A copy of this stroke with every point mapped through matrix [m],
 *  and its width scaled by the matrix's overall scale so the ink keeps its shape
 *  (a transform moves and resizes, it doesn't re-stylize). */
fun Stroke.transformed(m: Matrix): Stroke {
    val src = packed()
    val out = src.copyOf()
    val n = pointCount
    for (i in 0 until n) {
        // Points are packed four floats apiece; only x and y are mapped, and the other two keep
        // the values copyOf took from the source.
        val p = floatArrayOf(src[i * 4], src[i * 4 + 1])
        m.mapPoints(p)
        out[i * 4] = p[0]; out[i * 4 + 1] = p[1]
    }
    // For example, a uniform scale of 2 has determinant 4 and gives scale 2, and a pure rotation
    // gives 1. A determinant under 0.0001 falls back to 1.
    val v = FloatArray(9); m.getValues(v)
    // √|det| is the uniform scale a matrix implies; guard 0 from a degenerate scale.
    val scale = sqrt(abs(v[0] * v[4] - v[1] * v[3])).takeIf { it > 0.01f } ?: 1f
    return Stroke.of(id, tool, width * scale, out)
}
