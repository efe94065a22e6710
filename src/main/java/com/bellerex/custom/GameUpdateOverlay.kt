/*
 * Shows a full-screen overlay reporting a game result with a partner: their avatar, a title, an
 * optional place and time, and ways to contact them. Every constructor inflates the layout into
 * the view itself. onFinishInflate then sets the background and click handling, and showResult
 * fills in and reveals the content for each new result. Contact choices come from the Result flags
 * combined with the phone number and profile link passed in, and appear only when isInitiator is
 * true. Their click handlers hand off to phoneClicked, which opens the dialer, or to
 * facebookButtonClick, which tries the Facebook app before a plain link.
 */
package com.bellerex.custom

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.support.design.widget.Snackbar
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
import com.bellerex.models.Result

import de.hdodenhof.circleimageview.CircleImageView

class GameUpdateOverlay : RelativeLayout {
    private var isCancelable = true
    constructor(context: Context): super(context){
        init(context)
    }
    constructor(context: Context, attrs: AttributeSet?): super(context, attrs){
        init(context)
    }
    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int): super(context, attrs, defStyleAttr){
        init(context)
    }
    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int, defStyleRes: Int): super(context, attrs, defStyleAttr, defStyleRes){
        init(context)
    }

    /**
     * INVISIBLE rather than GONE keeps the cancel icon's space in the layout, so the views around
     * it do not shift.
     */
    fun setCancelable(value: Boolean){
        isCancelable = value
        if (value){
            findViewById<ImageView>(R.id.ivCancel).visibility = View.VISIBLE
        }else{
            findViewById<ImageView>(R.id.ivCancel).visibility = View.INVISIBLE
        }
    }

    /**
     * Inflating with this as the root attaches the layout's views as children of the overlay, so
     * findViewById on the overlay reaches them. Every constructor runs it before any other method
     * looks the views up.
     */
    fun init(context: Context){
        val inflater: LayoutInflater = context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        inflater.inflate(R.layout.view_game_update_overlay, this)
    }

    /**
     * The inflater calls this only when the overlay itself is declared in XML; an overlay built in
     * code gets none of this setup unless it is called by hand.
     */
    override fun onFinishInflate() {
        super.onFinishInflate()
        val background = ContextCompat.getColor(context, R.color.overlay_background)
        setBackgroundColor(background)
        // Tapping the cancel icon hides the whole overlay, not just the icon.
        findViewById<ImageView>(R.id.ivCancel).setOnClickListener {
            visibility = View.GONE
        }
        // Consumes clicks so they don't reach the views underneath the overlay.
        setOnClickListener {

        }
    }

    /**
     * fit() waits until the image view is measured and scales to its size, and centerCrop fills it
     * without distortion. The same avatar drawable stands in while loading and on failure, and
     * tag(this) groups the request under this overlay for pausing or cancelling by tag.
     */
    private fun showPartnerImage(imageUrl: String) {
        Picasso.with(context)
                .load(imageUrl)
                .placeholder(R.drawable.avatar_placeholder)
                .error(R.drawable.avatar_placeholder)
                .fit()
                .tag(this)
                .centerCrop()
                .into(findViewById<CircleImageView>(R.id.ivGamePartner))
    }



    fun showResult(partnerName: String, result: Result, imageUrl: String, phoneNumber: String?, fbProfileLink: String?,  isInitiator: Boolean){
        var gameUpdateTitle = ""
        showPartnerImage(imageUrl)
        visibility = View.VISIBLE
        // An earlier result's buttons go first; the branches below show those this result offers.
        findViewById<Button>(R.id.bFacebook).visibility = View.GONE
        findViewById<Button>(R.id.bCall).visibility = View.GONE

        if (isInitiator) {
            gameUpdateTitle = context.getString(R.string.game_update_title, partnerName)
            // A contact counts only when its Result flag is set and its value is non-null. For
            // example, facebook true with a link but phone true with a null number gives
            // facebook=true and phone=false, so only the single Facebook button appears. The !! in
            // the click handlers relies on these checks.
            val facebook = result.facebook && fbProfileLink != null
            val phone = result.phone && phoneNumber != null
            val twoButtons = facebook && phone
            // When both contacts are available, the text links tvFacebook and tvCall are used
            // instead of the large buttons.
            if (twoButtons) {
                findViewById<Button>(R.id.bFacebook).visibility = View.GONE
                findViewById<Button>(R.id.bCall).visibility = View.GONE
                findViewById<TextView>(R.id.tvFacebook).visibility = View.VISIBLE
                findViewById<TextView>(R.id.tvFacebook).setOnClickListener {
                    facebookButtonClick(fbProfileLink!!)
                }
                findViewById<TextView>(R.id.tvCall).visibility = View.VISIBLE
                findViewById<TextView>(R.id.tvCall).setOnClickListener {
                    phoneClicked(phoneNumber!!)
                }
            } else {
                findViewById<TextView>(R.id.tvFacebook).visibility = View.GONE
                findViewById<TextView>(R.id.tvCall).visibility = View.GONE
                // When neither contact is available, both buttons stay hidden.
                if (facebook) {
                    findViewById<Button>(R.id.bCall).visibility = View.GONE
                    findViewById<Button>(R.id.bFacebook).visibility = View.VISIBLE
                    findViewById<Button>(R.id.bFacebook).setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_facebook_button, 0, 0, 0)
                    // This padding is in pixels, so the gap varies with screen density.
                    findViewById<Button>(R.id.bFacebook).compoundDrawablePadding = 24
                    findViewById<Button>(R.id.bFacebook).setOnClickListener {
                        facebookButtonClick(fbProfileLink!!)
                    }
                } else if (phone) {
                    findViewById<Button>(R.id.bFacebook).visibility = View.GONE
                    findViewById<Button>(R.id.bCall).visibility = View.VISIBLE
                    val callText = resources.getString(R.string.call_partner, partnerName)
                    findViewById<Button>(R.id.bCall).text = callText
                    findViewById<Button>(R.id.bCall).setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_phone_button, 0, 0, 0)
                    findViewById<Button>(R.id.bCall).compoundDrawablePadding = 24
                    findViewById<Button>(R.id.bCall).setOnClickListener {
                        phoneClicked(phoneNumber!!)
                    }
                }
            }
        } else {
            // A non-initiator gets no contact: the text links are hidden too.
            gameUpdateTitle = context.getString(R.string.game_update_title, partnerName)
            findViewById<TextView>(R.id.tvFacebook).visibility = View.GONE
            findViewById<TextView>(R.id.tvCall).visibility = View.GONE
        }

        val where = result.where
        // The place rows show only if both name and time are non-empty; a name with an empty time
        // hides both rows.
        if (where != null && !where.name.isNullOrEmpty() && !where.time.isNullOrEmpty()){
            findViewById<TextView>(R.id.tvPlaceName).text = where.name
            findViewById<TextView>(R.id.tvDateTime).text = where.time
            findViewById<TextView>(R.id.tvPlaceName).visibility = View.VISIBLE
            findViewById<TextView>(R.id.tvDateTime).visibility = View.VISIBLE
        }else{
            findViewById<TextView>(R.id.tvPlaceName).visibility = View.GONE
            findViewById<TextView>(R.id.tvDateTime).visibility = View.GONE
        }
        findViewById<TextView>(R.id.tvGameUpdateTitle).text = gameUpdateTitle
    }

    fun phoneClicked(phoneNumber: String){
        // ACTION_DIAL with a tel: URI opens the dialer with the number filled in but does not
        // place the call.
        val intent = Intent(Intent.ACTION_DIAL, Uri.fromParts("tel", phoneNumber, null))
        context.startActivity(intent)
    }

    /**
     * launched records whether the app route started an activity, and the finally block takes the
     * plain-link route whenever it is still false. Because the catch resets it, a failure inside
     * startActivity also falls back to the link. If no app can open the link, a Snackbar on the
     * root view says so.
     */
    fun facebookButtonClick(profileUrl: String){
        var launched = false
        val packageManager = context.packageManager
        try {
            // Throws if the Facebook app is not installed; the profile is then opened as a plain link.
            packageManager.getPackageInfo("com.facebook.katana", 0)
            // The profile URL is appended unencoded as the href value of the fb: URI.
            val uri = Uri.parse("fb://facewebmodal/f?href=" + profileUrl)
            var intent = Intent(Intent.ACTION_VIEW, uri)

            if (intent.resolveActivity(packageManager) != null) { //Checks if native FB app is even available.
                launched = true
                context.startActivity(intent)
            }
        } catch (e: Exception) {
            launched = false
        } finally {
            if (!launched) {
                val uri = Uri.parse(profileUrl)
                var intent = Intent(Intent.ACTION_VIEW, uri)

                if (intent.resolveActivity(packageManager) != null) {
                    context.startActivity(intent)
                } else {
                    var snackBarMessage = resources.getString(R.string.cannot_open_link)
                    Snackbar.make(rootView, snackBarMessage, Snackbar.LENGTH_LONG).show()
                }
            }
        }
    }
}
