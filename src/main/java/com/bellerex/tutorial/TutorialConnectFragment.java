/*
 * Shows a tutorial page with the Facebook login button and an info container that, when tapped,
 * asks the hosting activity to slide up. onAttach keeps the host as a weak delegate only if it
 * implements SlideUpFragmentActivity. onViewCreated then styles the login button and registers
 * this fragment as the container's click listener. onClick forwards the tap to the delegate while
 * it is still reachable.
 */
package com.bellerex.tutorial;

import android.app.Activity;
import android.content.Context;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.facebook.login.widget.LoginButton;
import com.bellerex.R;
import com.bellerex.config.Config;
import com.bellerex.helpers.BitmapHelper;

import java.lang.ref.WeakReference;
import java.util.Arrays;

/**
 * Fragment that features the FB login button.
 */
public class TutorialConnectFragment extends Fragment implements View.OnClickListener {

    /**
     * Stays null when the host does not implement SlideUpFragmentActivity, so taps on the info
     * container then do nothing; the weak reference does not keep the activity alive.
     */
    private WeakReference<SlideUpFragmentActivity> mSlideDelegate;

    public static TutorialConnectFragment newInstance() {
        return new TutorialConnectFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_tutorial_connect, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // minor FB button fixes
        setupFacebookLoginButton(view);

        // set click listener for the info container
        LinearLayout infoContainer = (LinearLayout) view.findViewById(R.id.llVisibleInfoContainer);
        infoContainer.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.llVisibleInfoContainer:
                // Guards against both a delegate that was never set and an activity that has
                // already been garbage collected.
                if (mSlideDelegate != null && mSlideDelegate.get() != null) {
                    mSlideDelegate.get().slideUp();
                }
                break;
            default:
                // do nothing
                break;
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        // If the context is not an Activity, the cast throws; the exception is caught and logged,
        // and the delegate stays unset.
        try {
            // give the cast a try for a class that implements the interface
            Activity activity = (Activity) context;
            if (activity instanceof SlideUpFragmentActivity) {
                mSlideDelegate = new WeakReference<>((SlideUpFragmentActivity) activity);
            }
        } catch (Exception e) {
            Log.d(Config.INSTANCE.getLOG_TAG(), e.toString());
        }
    }

    private void setupFacebookLoginButton(View view) {
        LoginButton loginButton = (LoginButton) view.findViewById(R.id.btFacebookTutorialConnect);

        // setCompoundDrawables draws the icon at its own bounds, so the bounds must be set first:
        // an icon 24 px wide becomes 36 px at the 1.5 scale.
        Drawable drawable = ContextCompat.getDrawable(getActivity(), R.drawable.ic_facebook_f_logo);
        float scaleX = 1.5f, scaleY = 1.5f;
        drawable.setBounds(0, 0, (int) (drawable.getIntrinsicWidth() * scaleX),
                (int) (drawable.getIntrinsicHeight() * scaleY));
        loginButton.setCompoundDrawables(drawable, null, null, null);
        loginButton.setCompoundDrawablePadding(BitmapHelper.dpToPx(getActivity(), 8));
        loginButton.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
        loginButton.setTypeface(Typeface.SANS_SERIF);
        // The left padding is 16 dp, the top and bottom padding 12 dp each, and the right padding
        // 0.
        loginButton.setPadding(BitmapHelper.dpToPx(getActivity(), 16), BitmapHelper.dpToPx(getActivity
                        (), 12),
                BitmapHelper.dpToPx(getActivity(), 0), BitmapHelper.dpToPx(getActivity(), 12));

        // These are the read permissions requested when the user logs in through this button.
        loginButton.setReadPermissions(Arrays.asList("public_profile", "user_photos", "email",
                "user_friends", "user_work_history", "user_location", "user_education_history",
                "user_hometown", "user_birthday"));
    }
}
