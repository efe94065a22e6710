/*
 * Lets the user write a message, optionally pick a gallery image, and pass both to an email app
 * through a chooser. A non-empty "activity_title" extra switches the screen into report mode. In
 * report mode the input is prefilled, the toolbar gets the report title, and the mail goes to the
 * report address with the reported user id in the subject. Otherwise the mail goes to the support
 * address. A picked image is resized on a worker thread, shown in the preview and attached on
 * Send. After each send, resetUI clears the text, the preview and the screenshot state.
 */
package com.bellerex.activities;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.squareup.picasso.MemoryPolicy;
import com.squareup.picasso.Picasso;
import com.bellerex.R;
import com.bellerex.analytics.GATrackingHelper;
import com.bellerex.config.Config;
import com.bellerex.helpers.BitmapHelper;

public class ContactActivity extends ToolbarActivityBase implements View.OnClickListener {

	/**
	 * Preview of the picked image: the app icon while the picker is open, the default photo after
	 * a reset.
	 */
	private ImageView screenshotImageFromGallery;
	private EditText problemEditText;
	/**
	 * Resized copy of the picked image, written on the worker thread in onActivityResult and read
	 * by sendMail; null means nothing is attached.
	 */
	private Uri imageUri;
	/**
	 * Set as soon as the picker returns data, before resizing finishes; it lets Send go ahead with
	 * fewer than four characters of text.
	 */
	private boolean userUploadedScreenshot;
	private String activityTitle;
    /**
     * Built during construction on the UI thread, so runnables posted from the resize thread run
     * on the UI thread, where the preview may be updated.
     */
    private Handler uiHandler = new Handler();

	@Override
	protected int getResourceLayout() {
		return R.layout.contact_us_activity_layout;
	}

	/**
	 * Must run before onCreate touches problemEditText. Both the Send button and the screenshot
	 * label route to this activity's onClick.
	 */
	private void setupUI() {
		LinearLayout mainContainer = (LinearLayout) findViewById(R.id.llMainContainer);

		ScrollView svEditTextContainer = (ScrollView) mainContainer.findViewById(R.id.svEditTextContainer);
		RelativeLayout rlEditTextInnerContainer = (RelativeLayout) svEditTextContainer.findViewById(R.id.rlEditTextInnerContainer);
		problemEditText = (EditText) rlEditTextInnerContainer.findViewById(R.id.etContactUsInput);

		Button sendButton = (Button) mainContainer.findViewById(R.id.btContactUsSend);
		sendButton.setOnClickListener(this);

		RelativeLayout rlBottomContainer = (RelativeLayout) mainContainer.findViewById(R.id.rlBottomContainer);
		RelativeLayout screenshotContainer = (RelativeLayout) rlBottomContainer.findViewById(R.id.rlScreenshotContainer);
		this.screenshotImageFromGallery = (ImageView) screenshotContainer.findViewById(R.id.ivScreenshotImageFromGallery);
		TextView screenshotFromGallery = (TextView) screenshotContainer.findViewById(R.id.tvScreenshotImage);
		screenshotFromGallery.setOnClickListener(this);

	}

	private void customizeToolbar() {
		if (getSupportActionBar() != null) {
			getSupportActionBar().setDisplayHomeAsUpEnabled(true);
			getSupportActionBar().setHomeButtonEnabled(true);
            // Reads activityTitle, so onCreate calls this only after the title has been chosen.
            getSupportActionBar().setTitle(this.activityTitle);

			getToolbar().setNavigationOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					onBackPressed();
				}
			});
		}

	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setupUI();
        Intent receivedIntent = getIntent();

        // Only the presence of the title extra is checked; its text is never shown, because the
        // title comes from resources. Example: activity_title="x" and "Reported reason"="spam"
        // give the report title and an input prefilled with "spam".
        if (receivedIntent != null && !TextUtils.isEmpty(receivedIntent.getStringExtra("activity_title"))) {
            problemEditText.setText(receivedIntent.getStringExtra("Reported reason"));
            this.activityTitle = getResources().getString(R.string.report_a_problem);
        } else {
            this.activityTitle = getResources().getString(R.string.contact_us);
        }

		customizeToolbar();
	}

	@Override
	public void onStart() {
		super.onStart();

		GATrackingHelper.startTracking(this, "Contact Us");
	}

	@Override
	public void onActivityResult(final int requestCode, int resultCode, final Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// Any non-null result intent is handled as a picked image.
		if (data != null) {
			userUploadedScreenshot = true;

			Thread thread = new Thread(new Runnable() {
				@Override
				public void run() {
					// Resizing stays off the UI thread; only the Picasso load is posted back, with
					// memory caching turned off so the preview is read anew.
					imageUri = BitmapHelper.getResizedImageUri(getApplicationContext(), data.getData());
					uiHandler.post(new Runnable() {
						@Override
						public void run() {
							Picasso.with(getApplicationContext()).load(imageUri).fit().placeholder(R.drawable.app_icon).error(R.drawable.app_icon).memoryPolicy(MemoryPolicy.NO_STORE, MemoryPolicy.NO_CACHE).into(screenshotImageFromGallery);
						}
					});
				}
			});
			thread.start();
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {

			case R.id.btContactUsSend: {
				String enteredText = problemEditText.getText().toString();
				// Text needs at least four characters, e.g. "help" passes and "hey" does not. A
				// picked screenshot lets even an empty message through.
				if ((!TextUtils.isEmpty(enteredText) && enteredText.length() > 3) || userUploadedScreenshot) {
					sendMail();
					// Runs right after the chooser is started, so the form is empty when the user
					// comes back.
					resetUI();
				} else {
					Toast.makeText(this, R.string.contact_msg_hint, Toast.LENGTH_SHORT).show();
				}
			}
			break;

			case R.id.tvScreenshotImage: {
				// Resets the preview to the app icon before the picker opens.
				Picasso.with(this).load(R.drawable.app_icon).fit().placeholder(R.drawable.app_icon).error(R.drawable.app_icon).memoryPolicy(MemoryPolicy.NO_STORE, MemoryPolicy.NO_CACHE).into(screenshotImageFromGallery);
				selectScreenshot();
			}
			break;

			default: {
			}

		}
	}

	private void selectScreenshot() {
		Intent photoPickerIntent = new Intent(Intent.ACTION_PICK);
		photoPickerIntent.setType("image/*");
		photoPickerIntent.putExtra("outputFormat", Bitmap.CompressFormat.JPEG.toString());
		photoPickerIntent.putExtra("return-data", true);
		// Request code 1; the result comes back in onActivityResult.
		startActivityForResult(photoPickerIntent, 1);
	}

	private void resetUI() {
		problemEditText.getText().clear();
		Picasso.with(this).load(R.drawable.default_photo).fit().placeholder(R.drawable.app_icon).error(R.drawable.app_icon).memoryPolicy(MemoryPolicy.NO_STORE, MemoryPolicy.NO_CACHE).into(screenshotImageFromGallery);
		resetUserUploadedScreenshotBool();
		// Clearing the URI keeps the previous image off the next message.
		imageUri = null;
	}

	private void resetUserUploadedScreenshotBool() {
		if (userUploadedScreenshot) {
			userUploadedScreenshot = false;
		}
	}

	private void sendMail() {

		Intent emailIntent = new Intent(Intent.ACTION_SENDTO);

		// The image is attached only when a resized URI exists and is non-empty.
		if (imageUri != null && (!TextUtils.isEmpty(imageUri.toString()))) {
			emailIntent.putExtra(Intent.EXTRA_STREAM, imageUri);
			emailIntent.setType("image/jpeg");
		}

        String problemMessageText = problemEditText.getText().toString();
        // Subject and body are URI-encoded so spaces, ampersands and newlines survive in the
        // mailto query, e.g. body "a & b" becomes "a%20%26%20b".
        String emailIntentData = "mailto:" + Config.INSTANCE.getSUPPORT_EMAIL_ADDRESS() + "?subject=" + Uri.encode(getResources().getString(R.string.contact_us_send_mail_header)) + "&" + "body=" + Uri.encode(problemMessageText);
        if (getIntent() != null && !TextUtils.isEmpty(getIntent().getStringExtra("activity_title"))) {
            // Report mode switches the recipient and appends " - " plus the "Reported user id"
            // extra to the subject.
            emailIntentData = "mailto:" + Config.INSTANCE.getREPORT_EMAIL_ADDRESS() + "?subject=" + Uri.encode(getResources().getString(R.string.report_a_problem) + " - " + getIntent().getStringExtra("Reported user id")) + "&" + "body=" + Uri.encode(problemMessageText);
        }
        emailIntent.setData(Uri.parse(emailIntentData));

		// Always goes through a chooser titled from resources.
		startActivity(Intent.createChooser(emailIntent, getResources().getString(R.string.contact_send_mail_title)));
	}

}
