/*
 * Shows a report dialog with seven reason containers. Tapping any of them looks up that reason's
 * localized text and opens ContactActivity with the reported user's id and the reason. The id goes
 * from newInstance into the fragment arguments and is read back in onClick. This fragment is the
 * single click listener for all seven containers, so each tap is routed by view id in one switch.
 */
package com.bellerex.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;

import com.bellerex.R;
import com.bellerex.activities.ContactActivity;

public class ReportDialogFragment extends DialogFragment implements View.OnClickListener {
	
	/**
	 * Argument key shared by newInstance, which writes the id, and onClick, which reads it back.
	 */
	private static final String REPORTED_USER_ID = "reported_user_id";
	
	public static ReportDialogFragment newInstance(String userID) {
		// The id goes in the arguments, so each dialog keeps its own and a re-created one gets it back.
		ReportDialogFragment frag = new ReportDialogFragment();
		Bundle args = new Bundle();
		args.putString(REPORTED_USER_ID, userID);
		frag.setArguments(args);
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
		
		// Inflate and set the layout for the dialog
    	// Pass null as the parent view because its going in the dialog layout
		LayoutInflater inflater = (LayoutInflater)getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View view = inflater.inflate(R.layout.dialog_report, null);
		builder.setView(view);
		
		// Grab the reports layouts
		FrameLayout flReportTooInsistentContainer = (FrameLayout) view.findViewById(R.id.flReportTooInsistentContainer);
		FrameLayout flReportInappropriatePictureContainer = (FrameLayout) view.findViewById(R.id.flReportInappropriatePictureContainer);
		FrameLayout flReportThreateningRemarksContainer = (FrameLayout) view.findViewById(R.id.flReportThreateningRemarksContainer);
		FrameLayout flReportFakeContainer = (FrameLayout) view.findViewById(R.id.flReportFakeContainer);
		FrameLayout flReportRacistContainer = (FrameLayout) view.findViewById(R.id.flReportRacistContainer);
		FrameLayout flReportUnderageContainer = (FrameLayout) view.findViewById(R.id.flReportUnderageContainer);
		FrameLayout flReportOtherContainer = (FrameLayout) view.findViewById(R.id.flReportOtherContainer);
		
		// Because the fragment itself is the listener, onClick needs a case for each of these
		// seven ids, and any id it doesn't match gets no reason text.
		flReportTooInsistentContainer.setOnClickListener(this);
		flReportInappropriatePictureContainer.setOnClickListener(this);
		flReportThreateningRemarksContainer.setOnClickListener(this);
		flReportFakeContainer.setOnClickListener(this);
		flReportRacistContainer.setOnClickListener(this);
		flReportUnderageContainer.setOnClickListener(this);
		flReportOtherContainer.setOnClickListener(this);
		
		// Now create
		return builder.create();
	}
	
	@Override
	public void onClick(View v) {
		// Stays empty when the clicked view's id matches none of the cases, and the empty string
		// is still passed on as the reason.
		String reportReason = "";
		switch (v.getId()) {
			case R.id.flReportTooInsistentContainer:
				reportReason = getResources().getString(R.string.report_reason_too_insistent);
			break;
			case R.id.flReportInappropriatePictureContainer:
				reportReason = getResources().getString(R.string.report_reason_inappropriate_picture);
			break;
			case R.id.flReportThreateningRemarksContainer:
				reportReason = getResources().getString(R.string.report_reason_threatening_remarks);
			break;
			case R.id.flReportFakeContainer:
				reportReason = getResources().getString(R.string.report_reason_fake);
			break;
			case R.id.flReportRacistContainer:
				reportReason = getResources().getString(R.string.report_reason_racist);
			break;
			case R.id.flReportUnderageContainer:
				reportReason = getResources().getString(R.string.report_reason_underage);
			break;
			case R.id.flReportOtherContainer:
				reportReason = getResources().getString(R.string.report_reason_other);
			break;
		}
		// The id is whatever newInstance stored, so a null passed there reaches ContactActivity as
		// a null extra.
		startContactUsActivity(getArguments().getString(REPORTED_USER_ID), reportReason);
	}
	
	/**
	 * The extra keys are plain literals with spaces in them, so ContactActivity can find these
	 * values only under exactly "activity_title", "Reported user id" and "Reported reason". The
	 * title comes from the report_a_problem string.
	 */
	private void startContactUsActivity(String reportedUserID, String reportReason) {
		Intent intent = new Intent(getActivity(), ContactActivity.class);
		intent.putExtra("activity_title", getString(R.string.report_a_problem));
    	intent.putExtra("Reported user id", reportedUserID);
    	intent.putExtra("Reported reason", reportReason);
		startActivity(intent);
	}
	
}
