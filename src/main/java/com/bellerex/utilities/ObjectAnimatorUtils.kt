/*
 * Creates an unstarted 150 ms alpha animator with ease-in-out timing; callers must start it
 * themselves.
 */
package com.bellerex.utilities

import android.animation.ObjectAnimator
import android.view.View
import android.view.animation.AccelerateDecelerateInterpolator

fun fade(view: View, start: Float, end: Float): ObjectAnimator {
    return ObjectAnimator.ofFloat(view, View.ALPHA, start, end).apply {
        duration = 150L
        interpolator = AccelerateDecelerateInterpolator()
    }
}

/**
 * Both functions compile to the same static JVM signature, so this one needs a distinct JVM name.
 */
@JvmName("fadeView")
fun View.fade(start: Float, end: Float): ObjectAnimator = fade(this, start, end)
