/*
 * Holds the optional text shown on a separator tile in the grid.
 */
package com.bellerex.home

data class Separator(val separatorText: String?)
