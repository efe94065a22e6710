/*
 * Full-screen overlay shown when a game has ended. It inflates its layout, and onFinishInflate
 * paints an opaque background and absorbs clicks. showIsOver makes it visible, loads the partner
 * avatar through showPartnerImage, sets the title, and sets the return button's icon, padding and
 * text.
 */
package com.bellerex.custom

import android.content.Context
import android.support.v4.content.ContextCompat
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.Button
import android.widget.RelativeLayout
import android.widget.TextView
import com.squareup.picasso.Picasso
import com.bellerex.R
import de.hdodenhof.circleimageview.CircleImageView

class GameEndedOverlay : RelativeLayout {

    constructor(context: Context) : super(context) { init(context) }
    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs) { init(context) }
    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(context, attrs, defStyleAttr) { init(context) }
    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int, defStyleRes: Int) : super(context, attrs, defStyleAttr, defStyleRes) { init(context) }

    fun init(context: Context) {
        val inflater: LayoutInflater = context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        inflater.inflate(R.layout.view_game_ended_overlay, this)
    }

    override fun onFinishInflate() {
        super.onFinishInflate()

        val blackColor = ContextCompat.getColor(context, R.color.overlay_background)
        this.setBackgroundColor(blackColor)
        // Swallows clicks so they don't reach the views beneath the overlay
        this.setOnClickListener { }
    }

    /**
     * This is the same Picasso request as in the accept overlay: placeholder while loading and on
     * error, fitted and center-cropped into the circular image, and tagged with this view.
     */
    private fun showPartnerImage(imageUrl: String) {
        Picasso.with(context)
                .load(imageUrl)
                .placeholder(R.drawable.avatar_placeholder)
                .error(R.drawable.avatar_placeholder)
                .fit()
                .tag(this)
                .centerCrop()
                .into(findViewById(R.id.ivGamePartner) as CircleImageView)
    }

    /**
     * Every call reapplies the title, the icon, the 24 px drawable padding and the text, so
     * repeated calls leave the button in the same state.
     */
    fun showIsOver(imageUrl: String, clickListener: ((View) -> Unit)?) {
        visibility = View.VISIBLE
        showPartnerImage(imageUrl)
        (findViewById(R.id.tvGameEndedTitle) as TextView).text = resources.getString(R.string.game_over_title)
        // A null clickListener leaves the button's previously set listener in place rather than
        // clearing it.
        clickListener?.let {
            (findViewById(R.id.bReturnToGames) as Button).setOnClickListener { view -> it(view) }
        }

        (findViewById(R.id.bReturnToGames) as Button).setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_chat_button, 0, 0, 0)
        (findViewById(R.id.bReturnToGames) as Button).compoundDrawablePadding = 24

        (findViewById(R.id.bReturnToGames) as Button).text = resources.getString(R.string.return_to_games)
    }
}
