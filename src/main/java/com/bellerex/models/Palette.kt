package com.bellerex.models

/**
 * The colours of a game type.
 */
data class Palette(val primaryColor: Int, val secondaryColor: Int, val accentColor: Int)
