/*
 * Prompts the user to update, with a caller-supplied message. The positive button opens the app's
 * store page through openGooglePlayLink, and the negative one just closes the dialog.
 */
package com.bellerex.dialogs

import android.app.Dialog
import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.support.v4.app.DialogFragment
import android.support.v4.app.Fragment
import android.support.v7.app.AlertDialog

import com.bellerex.R

class UpdateWinksDialogFragment : DialogFragment() {

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        // The message is read from the arguments that newInstance stores.
        val updateMessage = arguments!!.getString(UPDATE_MESSAGE)
        val builder = AlertDialog.Builder(activity!!)
        builder
                .setTitle(resources.getString(R.string.update_winks))
                .setMessage(updateMessage)
                .setIcon(R.drawable.logo_final)
                .setPositiveButton(getString(R.string.update_to_new_app_version)) { _, _ -> openGooglePlayLink() }
                .setNegativeButton(getString(R.string.cancel_button)) { dialog, _ -> dialog.dismiss() }
        return builder.create()
    }

    companion object {
        private const val UPDATE_MESSAGE = "update_message"
        fun newInstance(updateMessage: String): UpdateWinksDialogFragment {
            val updateWinksDialogFragment = UpdateWinksDialogFragment()
            val args = Bundle()
            args.putString(UPDATE_MESSAGE, updateMessage)
            updateWinksDialogFragment.arguments = args
            return updateWinksDialogFragment
        }
    }

}

/**
 * Opens the app's page in the store app, or on the web without one. Also used by
 * RateWinksDialogFragment.
 */
fun Fragment.openGooglePlayLink() {
    // Does nothing when the fragment has no activity, since both the package name and
    // startActivity need one.
    val activity = getActivity()
    if (activity != null) {
        // The running app's package name fills the id parameter in both URIs.
        val appPackageName = activity.packageName
        try {
            // The market scheme needs an installed store app; without one, startActivity throws
            // ActivityNotFoundException.
            startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appPackageName)))
        } catch (anfe: ActivityNotFoundException) {
            // No Play Store app installed, fall back to the web page
            startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + appPackageName)))
        }
    }
}
