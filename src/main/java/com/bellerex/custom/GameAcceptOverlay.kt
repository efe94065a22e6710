/*
 * Full-screen overlay announcing an accepted game. It inflates its layout, and onFinishInflate
 * paints an opaque background and absorbs clicks. show fills it with the partner's avatar, a
 * greeting and a chat button labelled with the game length. show does not make the overlay visible
 * itself, and the cancel icon it wires sets visibility to GONE.
 */
package com.bellerex.custom

import android.content.Context
import android.support.v4.content.ContextCompat
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import com.squareup.picasso.Picasso
import com.bellerex.R
import de.hdodenhof.circleimageview.CircleImageView
import java.util.Locale
import java.util.concurrent.TimeUnit

class GameAcceptOverlay : RelativeLayout {

    constructor(context: Context) : super(context) { init(context) }
    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs) { init(context) }
    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(context, attrs, defStyleAttr) { init(context) }
    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int, defStyleRes: Int) : super(context, attrs, defStyleAttr, defStyleRes) { init(context) }

    fun init(context: Context) {
        val inflater: LayoutInflater = context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        inflater.inflate(R.layout.view_game_accept_overlay, this)
    }

    override fun onFinishInflate() {
        super.onFinishInflate()

        val blackColor = ContextCompat.getColor(context, R.color.overlay_background)
        this.setBackgroundColor(blackColor)
        // Swallows clicks so they don't reach the views beneath the overlay
        this.setOnClickListener { }
    }

    fun show(userName: String, imageUrl: String, gameDuration: Long, clickListener: ((View?) -> Unit)?) {
        // Picasso loads the avatar asynchronously and shows the placeholder while loading and on
        // failure; tagging the request with this view lets it be paused or cancelled by tag.
        Picasso.with(context)
                .load(imageUrl)
                .placeholder(R.drawable.avatar_placeholder)
                .error(R.drawable.avatar_placeholder)
                .fit()
                .tag(this)
                .centerCrop()
                .into(findViewById(R.id.ivGamePartner) as CircleImageView)

        // The prefix string is followed by the message template, with userName substituted using
        // the device's default locale.
        val message = resources.getString(R.string.game_accept_prefix) +
                String.format(Locale.getDefault(), resources.getString(R.string.game_accept_message), userName)
        // toMinutes truncates, so 150000 ms gives 2 and anything under 60000 ms gives 0. The
        // result sits between enter_chat_prefix and minutes_suffix on the button, whose listener
        // is cleared when clickListener is null.
        val duration = TimeUnit.MILLISECONDS.toMinutes(gameDuration)

        (findViewById(R.id.tvGameAcceptTitle) as TextView).text = message
        (findViewById(R.id.ivCancel) as ImageView).setOnClickListener { visibility = View.GONE }

        (findViewById(R.id.bEnterChat) as Button).setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_chat_button, 0, 0, 0)
        (findViewById(R.id.bEnterChat) as Button).compoundDrawablePadding = 24

        (findViewById(R.id.bEnterChat) as Button).text = resources.getString(R.string.enter_chat_prefix) + duration + resources.getString(R.string.minutes_suffix)
        (findViewById(R.id.bEnterChat) as Button).setOnClickListener(if (clickListener == null) null else View.OnClickListener { clickListener(it) } )
    }

}
