/*
 * Tests the contact screen with only the app state reset and no local server. It checks that a
 * message goes out only with more than three characters or with a screenshot, that each send opens
 * a chooser wrapping a mailto intent, and that a gallery screenshot travels with one mail and is
 * then dropped. The picked screenshot's URI is read from the activity's private imageUri field by
 * reflection. The test waits for that field with pumpUntil because it is not set as soon as the
 * pick result arrives.
 */
package com.bellerex.activities

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Color
import android.net.Uri
import android.view.View
import android.widget.EditText
import com.bellerex.R
import com.bellerex.TestSupport
import com.bellerex.TestSupport.pumpUntil
import com.bellerex.config.Config
import org.junit.Assert.*
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowToast
import java.io.File

/**
 * Native graphics mode gives Bitmap real pixels, so compress writes a PNG file that the activity
 * can actually load.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class ContactTest {

    @Before
    fun setUp() = TestSupport.resetApp()

    /** The mail the chooser was opened with. */
    private fun sentMail(contact: Activity): Intent {
        // nextStartedActivity removes the intent from the queue, so each sentMail call uses up
        // exactly one send.
        val chooser = shadowOf(contact).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        // The chooser only wraps the mail; the mail intent itself is the chooser's EXTRA_INTENT.
        return chooser.getParcelableExtra(Intent.EXTRA_INTENT)
    }

    @Test
    fun sendsToSupportOnlyWithMoreThanThreeCharactersOrAScreenshot() {
        val contact = Robolectric.buildActivity(ContactActivity::class.java, Intent(TestSupport.app, ContactActivity::class.java)).setup().get()
        val input = contact.findViewById<EditText>(R.id.etContactUsInput)
        val send = contact.findViewById<View>(R.id.btContactUsSend)

        input.setText("abc")
        send.performClick()
        // "abc" has exactly three characters, one too few: nothing is started and the hint toast
        // appears instead.
        assertNull(shadowOf(contact).nextStartedActivity)
        assertEquals(contact.getString(R.string.contact_msg_hint), ShadowToast.getTextOfLatestToast())

        input.setText("The map stays empty & grey")
        send.performClick()
        // In the mailto URI, spaces become %20 and the ampersand becomes %26, so the whole text
        // stays inside the single body parameter.
        assertEquals("mailto:${Config.SUPPORT_EMAIL_ADDRESS}?subject=Winks%20support&body=The%20map%20stays%20empty%20%26%20grey",
                sentMail(contact).dataString)
        // A successful send empties the input field.
        assertEquals("", input.text.toString())

        // A screenshot from the gallery is enough on its own, and goes with the mail.
        val picture = File(contact.cacheDir, "screenshot.png")
        // Writes an 80×60 PNG into the cache so the gallery result points at a real, decodable
        // file.
        picture.outputStream().use { Bitmap.createBitmap(80, 60, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.RED) }.compress(Bitmap.CompressFormat.PNG, 100, it) }
        contact.findViewById<View>(R.id.tvScreenshotImage).performClick()
        val pick = shadowOf(contact).nextStartedActivityForResult
        assertEquals(Intent.ACTION_PICK, pick.intent.action)
        // Answers the pick request as the gallery would, with a file URI to the picture.
        shadowOf(contact).receiveResult(pick.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(picture)))
        val imageUri = ContactActivity::class.java.getDeclaredField("imageUri").apply { isAccessible = true }
        pumpUntil("the resized screenshot") { imageUri.get(contact) != null }
        val screenshot = imageUri.get(contact)
        send.performClick()
        val mail = sentMail(contact)
        // The stream attached to the mail is the same URI the activity stored in imageUri, and the
        // body is empty because the input was cleared.
        assertEquals(screenshot, mail.getParcelableExtra(Intent.EXTRA_STREAM))
        assertEquals("mailto:${Config.SUPPORT_EMAIL_ADDRESS}?subject=Winks%20support&body=", mail.dataString)

        // The next message, with text alone, goes without the earlier screenshot.
        input.setText("And the chat too")
        send.performClick()
        // The screenshot is cleared after it is sent, so a later text-only mail has no
        // EXTRA_STREAM.
        assertNull(sentMail(contact).getParcelableExtra(Intent.EXTRA_STREAM))
    }
}
