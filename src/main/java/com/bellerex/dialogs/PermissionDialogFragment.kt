/*
 * Shows an explanation before a runtime permission request. The type given to newInstance picks
 * the location or storage text, and OK passes that same type to the host through
 * RequestPermissionCallback. The host must implement that interface, because onAttach sets request
 * from it before any dialog is built.
 */
package com.bellerex.dialogs

import android.app.Dialog
import android.content.Context
import android.os.Bundle
import android.support.v4.app.DialogFragment
import android.support.v7.app.AlertDialog

import com.bellerex.R

@Suppress("DEPRECATION")
class PermissionDialogFragment : DialogFragment() {

    /**
     * Set only in onAttach; both OK handlers read it, so they depend on a successful attach.
     */
    lateinit var request: RequestPermissionCallback

    override fun onAttach(context: Context) {
        super.onAttach(context)
        if (context is RequestPermissionCallback) {
            request = context
        } else {
            // Fails at attach time instead of at the first OK press.
            throw IllegalStateException("Context at which to be attached does not implement RequestPermissionCallback")
        }
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        super.onCreateDialog(savedInstanceState)
        // The type is read from the arguments that newInstance stores.
        val type = arguments!!.getInt(TYPE_NAME)
        // 1 = location permission, 2 = storage permission
        return when (type) {
            1 -> {
                getLocationDialog()
            }
            2 -> {
                getStorageDialog()
            }
            else -> {
                // Any type other than 1 or 2 gets the location text, and its OK reports 1 through
                // getLocationDialog.
                getLocationDialog()
            }
        }
    }

    private fun getLocationDialog(): Dialog {
        val builder = AlertDialog.Builder(activity!!)
        builder.setTitle(R.string.alert)
        builder.setMessage(R.string.location_permission_explanation)
        builder.setIcon(R.drawable.logo_final)
        builder.setPositiveButton(R.string.okay) { _, _ -> request.requestRuntimePermission(1) }

        return builder.create()

    }

    private fun getStorageDialog(): Dialog {
        val builder = AlertDialog.Builder(activity!!)
        builder.setTitle(R.string.alert)
        builder.setMessage(R.string.np_storage)
        builder.setIcon(R.drawable.logo_final)
        builder.setPositiveButton(R.string.okay) { _, _ -> request.requestRuntimePermission(2) }

        return builder.create()
    }

    interface RequestPermissionCallback {
        fun requestRuntimePermission(type: Int)
    }

    companion object {
        private const val TYPE_NAME = "type"
        fun newInstance(type: Int): PermissionDialogFragment {
            val f = PermissionDialogFragment()
            val args = Bundle()
            args.putInt(TYPE_NAME, type)
            f.arguments = args
            return f
        }
    }

}
