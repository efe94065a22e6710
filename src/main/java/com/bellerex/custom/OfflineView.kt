/*
 * Shows an offline state whose layout every constructor inflates into the view, and reports taps
 * on its upper hint through a GoOnLineListener. The listener can be set through the property or
 * through setGoOnLineListener. It is cleared when the view leaves the window, so it must be set
 * again after reattaching, and until then taps do nothing. show and hide only toggle the
 * container, with no animation.
 */
package com.bellerex.custom

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.FrameLayout
import android.widget.TextView

import com.bellerex.R

class OfflineView : FrameLayout {
    var listener: GoOnLineListener? = null
    constructor(context: Context) : super(context){
        initializeViews(context)
        // Made in code, this view is never inflated, so the hint's listener is set here.
        onFinishInflate()
    }

    constructor (context: Context, attrs: AttributeSet) : super(context, attrs){
        initializeViews(context)
    }

    constructor (context: Context, attrs: AttributeSet, defStyle: Int) : super(context, attrs, defStyle){
        initializeViews(context)
    }

    private fun initializeViews(context: Context){
        val inflater = context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        inflater.inflate(R.layout.view_offline, this)
    }

    override fun onFinishInflate() {
        super.onFinishInflate()

        // The handler reads listener at tap time, so a listener set after this point still
        // receives the tap.
        findViewById<TextView>(R.id.tvOfflineUpperHint).setOnClickListener {
            listener?.goOnline()
        }
    }

    fun setGoOnLineListener(listener: GoOnLineListener){
        this.listener = listener
    }

    override fun onDetachedFromWindow() {
        listener = null
        super.onDetachedFromWindow()
    }

    fun show(){
        findViewById<FrameLayout>(R.id.flOfflineContainer).visibility = View.VISIBLE
    }

    fun hide(){
        findViewById<FrameLayout>(R.id.flOfflineContainer).visibility = View.GONE
    }

    interface GoOnLineListener{
        fun goOnline()
    }
}
