/*
 * Stand-in for the Facebook SDK's AppInviteDialog (the real SDK can't be had here; there is no
 * Facebook to send invites through): show() puts up a plain dialog with the invite's app link; Send
 * completes the invite, Cancel or Back cancels it. The outcome goes, as the dialog's activity
 * result, to the FacebookCallback registered through the CallbackManager (onSuccess with a Result,
 * or onCancel).
 */
package com.facebook.share.widget;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v4.app.Fragment;

import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.internal.CallbackManagerImpl;
import com.facebook.share.model.AppInviteContent;

public class AppInviteDialog {

    /** A sent invite. */
    public static final class Result {
    }

    private final Fragment fragment;
    private CallbackManagerImpl callbackManager;

    public AppInviteDialog(Fragment fragment) {
        this.fragment = fragment;
    }

    /** The stand-in's dialog can always be shown. */
    public static boolean canShow() {
        return true;
    }

    public static void show(Fragment fragment, AppInviteContent content) {
        new AppInviteDialog(fragment).show(content);
    }

    public void registerCallback(CallbackManager callbackManager, final FacebookCallback<Result> callback) {
        CallbackManagerImpl manager = (CallbackManagerImpl) callbackManager;
        manager.registerCallback(CallbackManagerImpl.APP_INVITE_REQUEST_CODE, new CallbackManagerImpl.Callback() {
            @Override
            public boolean onActivityResult(int resultCode, Intent data) {
                if (resultCode == Activity.RESULT_OK) {
                    callback.onSuccess(new Result());
                } else {
                    callback.onCancel();
                }
                return true;
            }
        });
        this.callbackManager = manager;
    }

    public void show(AppInviteContent content) {
        new AlertDialog.Builder(fragment.getActivity())
                .setTitle("App invite")
                .setMessage(content.getApplinkUrl())
                .setPositiveButton("Send", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        deliver(Activity.RESULT_OK);
                    }
                })
                .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                    }
                })
                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        deliver(Activity.RESULT_CANCELED);
                    }
                })
                .show();
    }

    private void deliver(int resultCode) {
        if (callbackManager != null) {
            callbackManager.onActivityResult(CallbackManagerImpl.APP_INVITE_REQUEST_CODE, resultCode, null);
        }
    }
}
