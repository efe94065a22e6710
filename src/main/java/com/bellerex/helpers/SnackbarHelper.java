/*
 * Builds styled Snackbars for the app's notices: game invitations and progress, winks, location
 * permission, unavailable features, invites, failures and confirmations. Every factory returns the
 * bar without showing it, so the caller must call show(). Each one calls Snackbar.make on the
 * given view, then recolours the bar's root view and, where needed, the message TextView found by
 * the support library's snackbar_text id. Most messages go through StringUtils.makeBold. The
 * failure, wink-success, add-series, generic-action and block variants pass plain text. Durations
 * are indefinite, short, long, a fixed 3000 ms or a caller-supplied value.
 */
package com.bellerex.helpers;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.support.design.widget.Snackbar;
import android.support.v4.content.ContextCompat;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.bellerex.R;
import com.bellerex.models.GameType;
import com.bellerex.utilities.StringUtils;

import java.util.Locale;

public class SnackbarHelper {

    /**
     * Builds an indefinite bar whose action button and whole-bar click both run clickListener. The
     * message TextView gets a dimmed game icon on its left, vertical centring and up to four
     * lines.
     */
    public static Snackbar showGameInvitationSnackbar(ViewGroup parentLayout, GameType gameType, View.OnClickListener clickListener) {
        Context context = parentLayout.getContext();
        SpannableStringBuilder snackbarText = StringUtils.makeBold(context.getString(R.string.game_invitation_sent));
        Snackbar snackbar = Snackbar.make(parentLayout, snackbarText, Snackbar.LENGTH_INDEFINITE);
        snackbar.setAction(context.getResources().getString(R.string.game_invite_view_details), clickListener);
        snackbar.setActionTextColor(ContextCompat.getColor(context, R.color.color_snack_bar_action));
        snackbar.getView().setBackgroundColor(ContextCompat.getColor(context, R.color.color_snackbar));
        // The cast relies on the support library's Snackbar root view being a SnackbarLayout; any
        // other layout class would throw ClassCastException here.
        Snackbar.SnackbarLayout snackbarLayout = (Snackbar.SnackbarLayout) snackbar.getView();
        TextView tv = (TextView) snackbarLayout.findViewById(R.id.snackbar_text);
        Drawable inviteGameIcon = ContextCompat.getDrawable(parentLayout.getContext(), R.drawable.ic_game_current);
        // Drawable alpha runs from 0 (transparent) to 255 (opaque), so this dims only the icon and
        // leaves the text colour untouched.
        int iconAlpha = 138;
        inviteGameIcon.setAlpha(iconAlpha);
        tv.setCompoundDrawablesWithIntrinsicBounds(inviteGameIcon, null, null, null);
        tv.setGravity(Gravity.CENTER_VERTICAL);
        tv.setCompoundDrawablePadding(context.getResources().getDimensionPixelOffset(R.dimen._5dp));
        // Allows longer or translated messages to wrap onto up to four lines.
        tv.setMaxLines(4);
        tv.setTextColor(ContextCompat.getColor(context, R.color.text_primary));
        // Clicking anywhere on the bar, not just the action label, runs the same listener as the
        // action.
        snackbarLayout.setOnClickListener(clickListener);
        return snackbar;
    }

    /**
     * Matches the invitation bar's styling and click behaviour and differs only in its message and
     * action strings.
     */
    public static Snackbar showGameInProgressSnackbar(ViewGroup parentLayout, View.OnClickListener clickListener) {
        Context context = parentLayout.getContext();
        SpannableStringBuilder snackBarText = StringUtils.makeBold(context.getString(R.string.game_in_progress));
        Snackbar snackbar = Snackbar.make(parentLayout, snackBarText, Snackbar.LENGTH_INDEFINITE);
        snackbar.setAction(context.getResources().getString(R.string.game_view_progress), clickListener);
        snackbar.setActionTextColor(ContextCompat.getColor(context, R.color.color_snack_bar_action));
        snackbar.getView().setBackgroundColor(ContextCompat.getColor(context, R.color.color_snackbar));
        Snackbar.SnackbarLayout snackbarLayout = (Snackbar.SnackbarLayout) snackbar.getView();
        TextView tv = (TextView) snackbarLayout.findViewById(R.id.snackbar_text);
        Drawable inviteGameIcon = ContextCompat.getDrawable(parentLayout.getContext(), R.drawable.ic_game_current);
        int iconAlpha = 138;
        inviteGameIcon.setAlpha(iconAlpha);
        tv.setCompoundDrawablesWithIntrinsicBounds(inviteGameIcon, null, null, null);
        tv.setGravity(Gravity.CENTER_VERTICAL);
        tv.setCompoundDrawablePadding(context.getResources().getDimensionPixelOffset(R.dimen._5dp));
        tv.setTextColor(ContextCompat.getColor(context, R.color.text_primary));
        tv.setMaxLines(4);
        snackbarLayout.setOnClickListener(clickListener);
        return snackbar;
    }

    /**
     * This bar has no action and no click handler, so as an indefinite bar it stays until
     * something dismisses it.
     */
    public static Snackbar showInviteToGamePendingSnackbar(View view, String userFirstName) {
        // The second resource is a format pattern whose placeholder takes userFirstName under the
        // default locale. It is appended to the invitation prefix before bolding.
        SpannableStringBuilder sbText = StringUtils.
                makeBold(view.getContext().getResources().getString(R.string.invitation_to_game_sent) +
                        String.format(Locale.getDefault(), view.getContext().getResources().getString(R.string.game_wink_sent),
                                userFirstName));

        Snackbar sBar = Snackbar.make(view, sbText, Snackbar.LENGTH_INDEFINITE);
        sBar.getView().setBackgroundColor(ContextCompat.getColor(view.getContext(), R.color.colorPrimary));
        return sBar;
    }

    /**
     * Uses the same invitation prefix as the pending bar but with wink-notification wording. It
     * offers a wink action wired to clickListener.
     */
    public static Snackbar showGotWinkedSnackbar(View view, String userFirstName, View.OnClickListener clickListener) {
        SpannableStringBuilder sbText = StringUtils.
                makeBold(view.getContext().getResources().getString(R.string.invitation_to_game_sent) +
                        String.format(Locale.getDefault(), view.getContext().getResources().getString(R.string.wink_notification_text),
                                userFirstName));
        // The 3000 is a custom duration in milliseconds, which Snackbar.make accepts besides its
        // LENGTH_ constants.
        Snackbar sBar = Snackbar.make(view, sbText, 3000)
                .setActionTextColor(ContextCompat.getColor(view.getContext(), R.color.color_snack_bar_action_got_winked))
                .setAction(view.getContext().getResources().getString(R.string.action_wink), clickListener);
        sBar.getView().setBackgroundColor(ContextCompat.getColor(view.getContext(), R.color.colorPrimary));
        return sBar;
    }

    /**
     * The bar is indefinite and clickListener runs only from the action button, so the warning
     * stays until the user acts or code dismisses it.
     */
    public static Snackbar showLocationPermissionSnackbar(View view, View.OnClickListener clickListener) {
        SpannableStringBuilder sbText = StringUtils.makeBold(view.getContext().getResources().getString(R.string.location_permission_warning));
        Snackbar sBar = Snackbar.make(view, sbText, Snackbar.LENGTH_INDEFINITE)
                .setActionTextColor(ContextCompat.getColor(view.getContext(), R.color.locationColorSnackbar))
                .setAction(view.getContext().getResources().getString(R.string.location_permission_warning_action), clickListener);
        sBar.getView().setBackgroundColor(ContextCompat.getColor(view.getContext(), R.color.locationColor));
        return sBar;

    }

    /**
     * Short notice with no action: bold text on the primary colour.
     */
    public static Snackbar showNotAvailableFeatureSnackbar(View view) {
        SpannableStringBuilder sbText = StringUtils.makeBold(view.getContext().getResources().getString(R.string.feature_not_available));
        Snackbar sBar = Snackbar.make(view, sbText, Snackbar.LENGTH_SHORT);
        sBar.getView().setBackgroundColor(ContextCompat.getColor(view.getContext(), R.color.colorPrimary));
        return sBar;

    }

    /**
     * Starts from the default can't-wink text and switches to tooltipText when that is non-null
     * and non-empty; TextUtils.isEmpty checks both. Duration is passed straight through, so it may
     * be a LENGTH_ constant or milliseconds.
     */
    public static Snackbar showFacebookInviteSnackbar(View view, int duration, String tooltipText, View.OnClickListener listener) {
        SpannableStringBuilder sbText = StringUtils.makeBold(view.getContext().getResources().getString(R.string.wink_cant_wink));
        if (!TextUtils.isEmpty(tooltipText)) {
            sbText = StringUtils.makeBold(tooltipText);
        }
        Snackbar sBar = Snackbar.make(view, sbText, duration)
                .setActionTextColor(ContextCompat.getColor(view.getContext(), R.color.color_snack_bar_action_got_winked))
                .setAction(view.getContext().getResources().getString(R.string.invite), listener);
        sBar.getView().setBackgroundColor(ContextCompat.getColor(view.getContext(), R.color.colorPrimary));
        TextView tv = (TextView) sBar.getView().findViewById(R.id.snackbar_text);
        // The icon is passed as a resource id, so the TextView loads it at intrinsic size and full
        // opacity, unlike the game bars, which dim their drawable.
        tv.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_facebook, 0, 0, 0);
        tv.setGravity(Gravity.CENTER_VERTICAL);
        tv.setCompoundDrawablePadding(view.getContext().getResources().getDimensionPixelOffset(R.dimen._5dp));
        tv.setMaxLines(4);
        // This call replaces the CENTER_VERTICAL set above, so the text and icon end up
        // top-aligned.
        tv.setGravity(Gravity.TOP);
        return sBar;
    }

    /**
     * Long bar that shows the caller's text as given, on the failure background.
     */
    public static Snackbar showFailedSnackbar(View view, String text) {
        Snackbar sBar = Snackbar.make(view, text, Snackbar.LENGTH_LONG);

        //Set the background color
        sBar.getView().setBackgroundColor(ContextCompat.getColor(view.getContext(), R.color.snackbar_failed_bg));

        //Set the text color
        TextView tv = (TextView) sBar.getView().findViewById(R.id.snackbar_text);
        // The text colour comes from the webview background colour resource.
        tv.setTextColor(ContextCompat.getColor(view.getContext(), R.color.webviewBackgroundColor));
        return sBar;
    }

    /**
     * Short confirmation with white text on the primary colour; showSuccessfulBlockSnackBar builds
     * the same bar with a long duration.
     */
    public static Snackbar showSuccessfulWinkSnackbar(View view, String text) {
        Snackbar sBar = Snackbar.make(view, text, Snackbar.LENGTH_SHORT);

        View sbView = sBar.getView();

        sbView.setBackgroundColor(ContextCompat.getColor(view.getContext(), R.color.colorPrimary));
        TextView tv = (TextView) sbView.findViewById(R.id.snackbar_text);
        tv.setTextColor(Color.WHITE);
        return sBar;
    }

    /**
     * Long bar prompting to add a series, with plain text on the primary colour.
     */
    public static Snackbar showAddSeriesSnackbar(View view, View.OnClickListener onClickListener) {
        String winkText = view.getContext().getResources().getString(R.string.profile_add_series_title);

        Snackbar sBar = Snackbar.make(view, winkText, Snackbar.LENGTH_LONG);

        View sbView = sBar.getView();

        sbView.setBackgroundColor(ContextCompat.getColor(view.getContext(), R.color.colorPrimary));
        TextView tv = (TextView) sbView.findViewById(R.id.snackbar_text);
        tv.setTextColor(ContextCompat.getColor(view.getContext(), R.color.webviewBackgroundColor));

        sBar.setAction(view.getContext().getString(R.string.add_photos_notification_action), onClickListener);
        // The action colour is applied straight to the support library's snackbar_action view
        // rather than through setActionTextColor.
        TextView tvAction = (TextView) sbView.findViewById(R.id.snackbar_action);
        tvAction.setTextColor(ContextCompat.getColor(view.getContext(), R.color.color_snack_bar_action_got_winked));
        return sBar;
    }

    /**
     * Long bar for any text and action label, using the wink action colour on the primary
     * background.
     */
    public static Snackbar showSnackbarWithAction(View view, String snackbarText, String action, View.OnClickListener onClickListener) {
        Snackbar sBar = Snackbar.make(view, snackbarText, Snackbar.LENGTH_LONG)
                .setActionTextColor(ContextCompat.getColor(view.getContext(), R.color.color_snack_bar_action_got_winked))
                .setAction(action, onClickListener);
        sBar.getView().setBackgroundColor(ContextCompat.getColor(view.getContext(), R.color.colorPrimary));
        return sBar;
    }

    public static Snackbar showSuccessfulBlockSnackBar(View view, String text) {
        Snackbar sBar = Snackbar.make(view, text, Snackbar.LENGTH_LONG);
        View sbView = sBar.getView();

        sbView.setBackgroundColor(ContextCompat.getColor(view.getContext(), R.color.colorPrimary));
        TextView tv = (TextView) sbView.findViewById(R.id.snackbar_text);
        tv.setTextColor(Color.WHITE);
        return sBar;
    }
}
