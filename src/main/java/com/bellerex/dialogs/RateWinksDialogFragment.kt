/*
 * Builds the rating prompt as an AlertDialog with a title, message, logo and two buttons: the
 * positive one calls openGooglePlayLink, and the negative one only dismisses the dialog. Nothing
 * is stored, so each showing starts fresh.
 */
package com.bellerex.dialogs

import android.app.Dialog
import android.os.Bundle
import android.support.v4.app.DialogFragment
import android.support.v7.app.AlertDialog

import com.bellerex.R

/**
 * Asks the user to rate the app; rating opens the app's store page.
 */
class RateWinksDialogFragment : DialogFragment() {

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val builder = AlertDialog.Builder(activity!!)
        builder
                .setTitle(getString(R.string.rate_winks_title))
                .setMessage(getString(R.string.rate_winks_message))
                .setIcon(R.drawable.logo_final)
                .setPositiveButton(getString(R.string.rate_winks_button)) { _, _ -> openGooglePlayLink() }
                .setNegativeButton(getString(R.string.cancel_button)) { dialog, _ -> dialog.dismiss() }
        return builder.create()
    }

    companion object {
        /**
         * Takes no arguments and returns a new fragment, to be shown through a FragmentManager
         * like any DialogFragment.
         */
        fun newInstance(): RateWinksDialogFragment {
            return RateWinksDialogFragment()
        }
    }
}
