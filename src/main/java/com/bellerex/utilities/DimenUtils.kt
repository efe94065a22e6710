/*
 * Converts dp to pixels using the screen density, with rounding: 10dp at density 1.5 gives 15.
 */
package com.bellerex.utilities

import android.content.Context

fun Context.dpToPx(dp: Int): Int {
    val displayMetrics = this.resources.displayMetrics
    return Math.round(dp * (displayMetrics.density))
}
