/*
 * Shows or hides a view with a circular clip animation centred on the view on API 21 and later,
 * and with an alpha fade on older devices. Reveal grows the radius from zero to the view's width.
 * Hide shrinks it from the width to zero, then sets the view GONE and runs the optional callback.
 */
package com.bellerex.utilities

import android.animation.Animator
import android.os.Build
import android.view.View
import android.view.ViewAnimationUtils

/**
 * Circular reveal / hide function.
 *
 * Uses [ViewAnimationUtils#createCircularReveal] for Lollipop and above devices.
 * Or simple alpha reveal / hide for older devices.
 */
fun circularReveal(view: View) {
    val isAtLeastLollipopDevice = Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP
    if (isAtLeastLollipopDevice) {
        // The centre is the view's midpoint and the final radius is its width, so a 200x100 view
        // reveals from (100, 50) out to a radius of 200.
        ViewAnimationUtils.createCircularReveal(view, view.width / 2, view.height / 2, 0f, view.width.toFloat())
                .also {
                    // The view is made visible before start so the growing clip is drawn from the
                    // first frame.
                    view.visibility = View.VISIBLE
                    it.start()
                }
    } else {
        view.alpha = 0f
        view.animate().alpha(1f).start()
        view.visibility = View.VISIBLE
    }
}

fun circularHide(view: View, onAnimationEnd: (() -> Unit)?) {
    val isAtLeastLollipopDevice = Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP
    if (isAtLeastLollipopDevice) {
        ViewAnimationUtils.createCircularReveal(view, view.width / 2, view.height / 2, view.width.toFloat(), 0f)
                .also {
                    it.addListener(object : Animator.AnimatorListener {
                        override fun onAnimationRepeat(animation: Animator) {
                        }

                        // Hiding only takes effect here, once the shrink ends, so the view stays
                        // drawn while the radius falls.
                        override fun onAnimationEnd(animation: Animator) {
                            view.visibility = View.GONE
                            if (onAnimationEnd != null) {
                                onAnimationEnd()
                            }
                        }

                        override fun onAnimationCancel(animation: Animator) {
                        }

                        override fun onAnimationStart(animation: Animator) {
                        }
                    })
                    it.start()
                }
    } else {
        view.animate().run {
            alpha(0f)
            // This is a fixed 300 ms fade, while the reveal fallback keeps the animator's default
            // duration.
            duration = 300L
            setListener(object : Animator.AnimatorListener {
                override fun onAnimationRepeat(animation: Animator) {
                }

                override fun onAnimationEnd(animation: Animator) {
                    view.visibility = View.GONE
                    if (onAnimationEnd != null) {
                        onAnimationEnd()
                    }
                }

                override fun onAnimationCancel(animation: Animator) {
                }

                override fun onAnimationStart(animation: Animator) {
                }
            })
            start()
        }
    }
}
