package com.bellerex.dialogs

import android.app.Dialog
import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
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

    private fun openGooglePlayLink() {
        val activity = getActivity()
        if (activity != null) {
            val appPackageName = activity.packageName
            try {
                startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appPackageName)))
            } catch (anfe: ActivityNotFoundException) {
                // No Play Store app installed, fall back to the web page
                startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + appPackageName)))
            }
        }
    }

    companion object {
        fun newInstance(): RateWinksDialogFragment {
            return RateWinksDialogFragment()
        }
    }
}
