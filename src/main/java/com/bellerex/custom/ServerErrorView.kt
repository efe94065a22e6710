/*
 * Shows a server-error state whose layout every constructor inflates into the view. show reveals
 * the container and fades in the pull-to-refresh hint, the error image and the
 * something-went-wrong text in sequence, taking the texts to 0.87 alpha and the image to full.
 * hide fades them back to zero in the same order. A fresh AnimatorSet is built on each call and
 * not kept, so a set from an earlier call keeps running alongside it.
 */
package com.bellerex.custom

import android.animation.AnimatorSet
import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView

import com.bellerex.R
import com.bellerex.utilities.fade

class ServerErrorView : FrameLayout {
    constructor(context: Context) : super(context){
        initializeViews(context)
    }

    constructor (context: Context, attrs: AttributeSet) : super(context, attrs){
        initializeViews(context)
    }

    constructor (context: Context, attrs: AttributeSet, defStyle: Int) : super(context, attrs, defStyle){
        initializeViews(context)
    }

    private fun initializeViews(context: Context){
        val inflater = context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        inflater.inflate(R.layout.view_server_error, this)
    }

    fun show(){
        findViewById<FrameLayout>(R.id.flServerErrorContainer).visibility = View.VISIBLE
        val homeSet = AnimatorSet()
        homeSet.playSequentially(
                fade(findViewById<TextView>(R.id.tvServerErrorPullToRefreshHint), 0.0F, 0.87F),
                fade(findViewById<ImageView>(R.id.ivServerError), 0.0F, 1.0F),
                fade(findViewById<TextView>(R.id.tvServerErrorSomethingWentWrong), 0.0F, 0.87F))
        homeSet.start()
    }

    fun hide(){
        val homeSet = AnimatorSet()
        homeSet.playSequentially(
                fade(findViewById<TextView>(R.id.tvServerErrorPullToRefreshHint), 0.87F, 0.0F),
                fade(findViewById<ImageView>(R.id.ivServerError), 1.0F, 0.0F),
                fade(findViewById<TextView>(R.id.tvServerErrorSomethingWentWrong), 0.87F, 0.0F))
        homeSet.start()
        // The container is hidden right after the set starts, not when it finishes.
        findViewById<FrameLayout>(R.id.flServerErrorContainer).visibility = View.GONE
    }
}
