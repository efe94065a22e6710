package com.bellerex.fragments;

/**
 * Declares no methods. Implementing it only marks a fragment as this type.
 */
public interface InvitesSnackbarFragment {
	
}
