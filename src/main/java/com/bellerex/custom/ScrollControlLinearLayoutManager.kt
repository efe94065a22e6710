/*
 * Scrolling can be paused by setting isScrollEnabled to false: both axes then report they can't
 * scroll, and true restores LinearLayoutManager's answer.
 */
package com.bellerex.custom

import android.content.Context
import android.support.v7.widget.LinearLayoutManager

/**
 * A LinearLayoutManager whose scrolling can be switched off.
 */
class ScrollControlLinearLayoutManager(context: Context) : LinearLayoutManager(context) {

    var isScrollEnabled = true

    override fun canScrollHorizontally(): Boolean = isScrollEnabled && super.canScrollHorizontally()

    override fun canScrollVertically(): Boolean = isScrollEnabled && super.canScrollVertically()
}
