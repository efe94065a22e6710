/*
 * Custom empty-state panel that inflates its own layout into itself and reads an optional title,
 * subtitle and image from XML attributes. It fades its image and texts in or out on request. The
 * constructors inflate the layout and keep the attribute values in fields. onFinishInflate later
 * copies any non-null values into the child views and sets the container padding. show and hide
 * look up the same three children by id and animate them together through one AnimatorSet each.
 */
package com.bellerex.custom

import android.animation.AnimatorSet
import android.content.Context
import android.graphics.drawable.Drawable
import android.support.v4.content.ContextCompat
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import com.bellerex.R
import com.bellerex.utilities.dpToPx
import com.bellerex.utilities.fade

class EmptyView : FrameLayout {

    /**
     * Each stays null when no AttributeSet was given or the attribute is absent, and then the
     * layout's own text or image is kept.
     */
    private var title: String? = null
    private var subTitle: String? = null
    private var image: Drawable? = null

    constructor(context: Context) : super(context) { initializeViews(context, null) }
    constructor(context: Context, attrs: AttributeSet) : super(context, attrs) { initializeViews(context, attrs) }
    constructor(context: Context, attrs: AttributeSet, defStyle: Int) : super(context, attrs, defStyle) {
        initializeViews(context, attrs)
    }

    private fun initializeViews(context: Context, attrs: AttributeSet?) {
        val inflater:LayoutInflater = context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        inflater.inflate(R.layout.view_empty, this)

        attrs?.let {
            // Values are only stored here, because the child views are filled in onFinishInflate.
            val typedArray = context.theme.obtainStyledAttributes(it, R.styleable.EmptyView, 0, 0)

            title = typedArray.getString(R.styleable.EmptyView_ev_title)
            subTitle = typedArray.getString(R.styleable.EmptyView_ev_subTitle)
            image = typedArray.getDrawable(R.styleable.EmptyView_ev_image)

            // The TypedArray goes back to its pool once the three values are copied out, and it
            // must not be read after this call.
            typedArray.recycle()
        }

        setBackgroundColor(ContextCompat.getColor(context, R.color.empty_view_background))
    }

    override fun onFinishInflate() {
        super.onFinishInflate()

        val basePadding = context.dpToPx(16)
        (findViewById(R.id.llEmptyContainer) as LinearLayout).setPadding(basePadding, basePadding, basePadding, basePadding)

        title?.let { (findViewById(R.id.tvEmptyTitle) as TextView).text = it }
        subTitle?.let { (findViewById(R.id.tvEmptySubTitle) as TextView).text = it }
        image?.let { (findViewById(R.id.ivEmptyImage) as ImageView).setImageDrawable(it) }
    }

    fun show() {
        visibility = View.VISIBLE
        // The image ends fully opaque while both texts stop at 0.87 alpha, and hide starts its
        // fades from these same values.
        AnimatorSet().apply {
            playTogether(
                    (findViewById(R.id.ivEmptyImage) as ImageView).fade(0f, 1f),
                    (findViewById(R.id.tvEmptyTitle) as TextView).fade(0f, 0.87f),
                    (findViewById(R.id.tvEmptySubTitle) as TextView).fade(0f, 0.87f)
            )
        }.start()
    }

    fun hide() {
        AnimatorSet().apply {
            playTogether(
                    (findViewById(R.id.ivEmptyImage) as ImageView).fade(1f, 0f),
                    (findViewById(R.id.tvEmptyTitle) as TextView).fade(0.87f, 0f),
                    (findViewById(R.id.tvEmptySubTitle) as TextView).fade(0.87f, 0f)
            )
        }.start()
        visibility = View.GONE
    }

}
