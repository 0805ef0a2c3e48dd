package com.dorlarex.inknotes.data

/** Paper pattern drawn behind the ink. */
enum class Template { BLANK, RULED, GRID, DOTTED }
