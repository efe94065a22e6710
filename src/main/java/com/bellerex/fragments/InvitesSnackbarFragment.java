package com.bellerex.fragments;

/**
 * A fragment that shows the invites snackbar and can clear it.
 */
public interface InvitesSnackbarFragment {
	void clearInvitesSnackbar();
}
