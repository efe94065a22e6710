/*
 * Shows a dialog with one button that opens the system location settings screen and then closes
 * the dialog; the back key and touches outside it can't dismiss it.
 */
package com.bellerex.dialogs;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;

import com.bellerex.R;

public class NoLocationDialogFragment extends DialogFragment {
	
	/**
	 * Factory method
	 */
	public static NoLocationDialogFragment newInstance() {
		NoLocationDialogFragment frag = new NoLocationDialogFragment();
		Bundle args = new Bundle();
		return frag;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}
	
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		// Use the Builder class for convenient dialog construction
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setTitle(getResources().getString(R.string.location_off_title))
		.setMessage(getResources().getString(R.string.location_off_message))
		.setPositiveButton(getResources().getString(R.string.location_settings_button),
			new DialogInterface.OnClickListener() {
				// The settings screen is started before dismissing, so the user lands in settings
				// and comes back to the host activity with the dialog already gone.
				public void onClick(DialogInterface dialog, int id) {
					// redirect to settings
					startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
					dialog.dismiss();
	       }
		})
		.setCancelable(false);
		// Create the AlertDialog object and return it
		AlertDialog dialog = builder.create();
		// Three settings keep the dialog up. The builder flag blocks back-press cancel and this
		// call blocks outside touches. The fragment flag below is needed too, because
		// DialogFragment copies its own cancelable flag onto the dialog when it is shown, which
		// would otherwise undo the builder's setting.
		dialog.setCanceledOnTouchOutside(false);
		setCancelable(false);
		return dialog;
	}
	
}
