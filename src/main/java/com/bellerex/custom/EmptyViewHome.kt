/*
 * Home-screen empty state that inflates its layout into itself and passes click listeners on to
 * the map button inside it. show reveals the inner container and fades in the hint, the map button
 * and its caption one after another. hide only collapses the container, with no animation.
 */
package com.bellerex.custom

import android.animation.AnimatorSet
import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import com.bellerex.R
import com.bellerex.utilities.fade

class EmptyViewHome : FrameLayout {

    constructor(context: Context) : super(context) { initializeViews(context) }
    constructor(context: Context, attrs: AttributeSet) : super(context, attrs) { initializeViews(context) }
    constructor(context: Context, attrs: AttributeSet, defStyle: Int) : super(context, attrs, defStyle) {
        initializeViews(context)
    }

    private fun initializeViews(context: Context) {
        val inflater:LayoutInflater = context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        inflater.inflate(R.layout.view_empty_home, this)
    }

    // Clicks are handled by the map button rather than the whole view
    override fun setOnClickListener(onClickListener: OnClickListener?) {
        (findViewById(R.id.ivEmptyMapButton) as ImageView).setOnClickListener(onClickListener)
    }

    /**
     * The outer view's own visibility is never changed here or in hide; only the child container
     * with id rlEmptyContainerParent is toggled.
     */
    fun show() {
        (findViewById(R.id.rlEmptyContainerParent) as LinearLayout).visibility = View.VISIBLE
        AnimatorSet().apply {
            // playSequentially starts each fade only after the previous one ends, so the three
            // children appear in order.
            playSequentially(
                    (findViewById(R.id.tvNoUsersHint) as TextView).fade(0f, 0.87f),
                    (findViewById(R.id.ivEmptyMapButton) as ImageView).fade(0f, 1f),
                    (findViewById(R.id.tvEmptyMapText) as TextView).fade(0f, 0.87f)
            )
        }.start()
    }

    fun hide() {
        (findViewById(R.id.rlEmptyContainerParent) as LinearLayout).visibility = View.GONE
    }

}
