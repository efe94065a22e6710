package com.bellerex.fragments

import android.os.Build
import android.os.Bundle
import android.support.v4.app.Fragment
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView

import com.squareup.picasso.Callback
import com.bellerex.WinksApplication

/**
 * One page of an image pager: shows the picture at imageUrl and tells the host activity when it
 * starts loading and how the load ended.
 */
class ProfileImageFragment : Fragment() {

    interface OnProfilePictureLoadListener {
        fun onProfilePictureLoaded(position: Int, success: Boolean)
        fun onProfilePicturePreLoad(position: Int)
    }

    companion object {
        private const val IMAGE_URL = "image_url"
        private const val POSITION = "position"
        private const val TRANSITION_NAME = "transition_name"

        fun newInstance(imageUrl: String, position: Int, transitionName: String?): ProfileImageFragment {
            val profileImageFragment = ProfileImageFragment()
            val args = Bundle()
            args.putString(IMAGE_URL, imageUrl)
            args.putInt(POSITION, position)
            args.putString(TRANSITION_NAME, transitionName)
            profileImageFragment.arguments = args
            return profileImageFragment
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val imageView = ImageView(inflater.context)
        imageView.layoutParams = ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
        imageView.scaleType = ImageView.ScaleType.CENTER_CROP
        // Only the page that takes part in the shared-element transition carries a name.
        val transitionName = arguments!!.getString(TRANSITION_NAME)
        if (transitionName != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            imageView.transitionName = transitionName
        }
        return imageView
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val position = arguments!!.getInt(POSITION)
        (activity as? OnProfilePictureLoadListener)?.onProfilePicturePreLoad(position)

        val app = activity!!.applicationContext as WinksApplication
        app.picasso
                .load(arguments!!.getString(IMAGE_URL))
                .into(view as ImageView, object : Callback {
                    // The host is looked up again here, since the load can end after this page is
                    // detached.
                    override fun onSuccess() {
                        (activity as? OnProfilePictureLoadListener)?.onProfilePictureLoaded(position, true)
                    }

                    override fun onError() {
                        (activity as? OnProfilePictureLoadListener)?.onProfilePictureLoaded(position, false)
                    }
                })
    }
}
