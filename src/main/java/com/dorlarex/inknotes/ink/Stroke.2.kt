package com.dorlarex.inknotes.ink

/**
 * The when is exhaustive, so every new Tool needs a label here.
 */
fun Tool.label(): String = when (this) {
    Tool.PEN -> "Pen"
    Tool.FINELINER -> "Hard round"
    Tool.SOFT -> "Soft round"
    Tool.BRUSH -> "Brush"
    Tool.CALLIGRAPHY -> "Calligraphy"
    Tool.FOUNTAIN -> "Pressure size"
    Tool.OPACITY -> "Pressure opacity"
    Tool.INKING -> "Inking, thick and thin"
    Tool.CARTOONIST -> "Cartoonist ink"
    Tool.PENCIL -> "Pencil"
    Tool.CHARCOAL -> "Charcoal"
    Tool.PASTEL -> "Pastel"
    Tool.OILS -> "Oils"
    Tool.MARKER -> "Marker"
    // Highlighter has a label but is not listed in BRUSHES.
    Tool.HIGHLIGHTER -> "Highlighter"
}

/** Brush tools, in display order. */
val BRUSHES = listOf(
    Tool.PEN, Tool.FINELINER, Tool.SOFT, Tool.FOUNTAIN, Tool.OPACITY, Tool.BRUSH,
    Tool.INKING, Tool.CARTOONIST, Tool.CALLIGRAPHY,
    Tool.PENCIL, Tool.CHARCOAL, Tool.PASTEL, Tool.OILS, Tool.MARKER
)
