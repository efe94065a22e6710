/*
 * A horizontal bar of clickable emoticons, built while the view is constructed. Each click passes
 * its Vote.Type to the listener set through setEmoticonClickListener, which is looked up at click
 * time, so it can be set or replaced after construction. setEmoticonEnabledState turns all of them
 * on or off together.
 */
package com.bellerex.custom

import android.content.Context
import android.util.AttributeSet
import android.view.Gravity
import android.widget.ImageView
import android.widget.LinearLayout

import com.bellerex.models.Vote
import com.bellerex.utilities.getDrawable

/**
 * The chat's vote bar: one clickable emoticon per Vote.Type, in the order the types are declared.
 */
class EmoticonsView : LinearLayout {

    constructor(context: Context) : super(context)
    constructor(context: Context, attrs: AttributeSet) : super(context, attrs)
    constructor(context: Context, attrs: AttributeSet, defStyleAttr: Int) : super(context, attrs, defStyleAttr)

    private var emoticonClickListener: ((Vote.Type) -> Unit)? = null

    /**
     * Width 0 with weight 1 gives every emoticon an equal share of the bar; while no listener is
     * set, clicks are ignored.
     */
    private val emoticons: List<ImageView> = Vote.Type.values().map { voteType ->
        val imageView = ImageView(context)
        imageView.setImageResource(voteType.getDrawable())
        imageView.setOnClickListener { emoticonClickListener?.invoke(voteType) }
        addView(imageView, LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f))
        imageView
    }

    init {
        orientation = HORIZONTAL
        gravity = Gravity.CENTER
    }

    fun setEmoticonClickListener(listener: ((Vote.Type) -> Unit)?) {
        emoticonClickListener = listener
    }

    /**
     * Disabled emoticons ignore clicks and are shown faded.
     */
    fun setEmoticonEnabledState(enabled: Boolean) {
        for (emoticon in emoticons) {
            emoticon.isEnabled = enabled
            // Example: disabled emoticons drop to 40% opacity, and enabling them restores them to
            // full.
            emoticon.alpha = if (enabled) 1f else 0.4f
        }
    }
}
