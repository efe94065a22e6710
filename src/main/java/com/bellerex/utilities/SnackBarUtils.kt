/*
 * Queues a snackbar to show when this one is dismissed. The callback removes itself, so it fires
 * only once, and this snackbar is returned without being shown.
 */
package com.bellerex.utilities

import android.support.design.widget.BaseTransientBottomBar
import android.support.design.widget.Snackbar

fun Snackbar.showOnDismiss(snackbar: Snackbar?): Snackbar {
    return this.apply {
        addCallback(object : BaseTransientBottomBar.BaseCallback<Snackbar>() {
            override fun onDismissed(transientBottomBar: Snackbar?, event: Int) {
                snackbar?.show()
                removeCallback(this)
            }
        })
    }
}
