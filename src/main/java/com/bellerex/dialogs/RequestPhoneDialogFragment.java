package com.bellerex.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.bellerex.R;

/**
 * Asks for a phone number, prefilled with the current one if there is one. OK hands the typed text
 * to the host activity.
 */
public class RequestPhoneDialogFragment extends DialogFragment {
	
    /**
     * Factory method
     */
    public static RequestPhoneDialogFragment newInstance(String currentPhonenumber) {
        // The number travels in the arguments so it survives fragment re-creation, where
        // newInstance is not called again.
        Bundle args = new Bundle();
        args.putString("current_phone", currentPhonenumber);
        RequestPhoneDialogFragment dialogFrag = new RequestPhoneDialogFragment();
        dialogFrag.setArguments(args);
        return dialogFrag;
    }
    
    public interface OnPhoneNumberEnteredListener {
        void onPhoneNumberEntered(String phoneNumber);
    }
    
    // Use this instance of the interface to deliver action events
    public OnPhoneNumberEnteredListener listener;
    
    // Override the Fragment.onAttach() method to instantiate the OnPhoneNumberEnteredListener
    @Override
    public void onAttach(Context context) {
        // Verify that the host activity implements the callback interface
        super.onAttach(context);
        // The host is optional. If it does not implement the interface, listener stays null and OK
        // only closes the dialog.
        if (context instanceof OnPhoneNumberEnteredListener) {
            listener = (OnPhoneNumberEnteredListener) context;
        } 
    }
    
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Use the Builder class for convenient dialog construction, inflate and set the layout for the dialog
        // Pass null as the parent view because its going in the dialog layout
        View view =  getActivity().getLayoutInflater().inflate(R.layout.dialog_request_phone, null);
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setView(view);
        
        final Button bOk = (Button)view.findViewById(R.id.bOk);
        final EditText etPhone = (EditText)view.findViewById(R.id.etPhone);
        
        // Fill the edit text if current phone is available
        String currentPhoneNumber = getArguments().getString("current_phone");
        if (currentPhoneNumber != null) {
        	etPhone.setText(currentPhoneNumber, TextView.BufferType.EDITABLE);
        }
        
        // Added after the prefill, so the prefill does not run this watcher. OK's starting enabled
        // state comes from the layout.
        etPhone.addTextChangedListener(new TextWatcher() {
            public void onTextChanged(CharSequence c, int start, int before, int count) {
            }

            public void beforeTextChanged(CharSequence c, int start, int count, int after) {
            }

            // OK stays enabled only while the field holds at least one character. Whitespace
            // counts.
            public void afterTextChanged(Editable c) {
                // this is when the text field has changed
                bOk.setEnabled(c.length() > 0);
            }
        });
        
        bOk.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Send the entered phone number back to the host activity
                if (listener != null) {
                    // Passed on as typed, with no trimming or format check.
                    listener.onPhoneNumberEntered(etPhone.getText().toString());
                }
                dismiss();
            }
        });
        
        return builder.create();
    }
    
}
