/*
 * Tests the profile editor against a fresh local server, after signing in with the account behind
 * "anna-facebook-token". The tests cover loading and saving the text fields, syncing the age,
 * adding a picture through permission, gallery pick and crop, and reordering or deleting pictures
 * by drag and drop. setUp waits until the about field is filled and the second picture slot
 * carries a ProfilePicture tag, which shows the profile has been bound. Checks on the server's
 * copy of the user go through server{}, which reads under the server's lock. Drag events are built
 * by reflection through DragEvent's hidden static obtain method.
 */
package com.bellerex.activities

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.Color
import android.net.Uri
import android.view.DragEvent
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import com.bellerex.R
import com.bellerex.TestSupport
import com.bellerex.TestSupport.app
import com.bellerex.TestSupport.confirm
import com.bellerex.TestSupport.pumpUntil
import com.bellerex.TestSupport.server
import com.bellerex.models.ProfilePicture
import com.bellerex.server.LocalServer
import eu.janmuller.android.simplecropimage.CropImage
import java.io.File
import java.lang.reflect.Modifier
import org.junit.Assert.*
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class EditProfileTest {
    @get:Rule
    val appAndServer = TestSupport.AppAndServer()
    private lateinit var edit: EditProfileActivity

    @Before
    fun setUp() {
        TestSupport.signIn("anna-facebook-token")
        edit = Robolectric.buildActivity(EditProfileActivity::class.java).setup().get()
        // Both conditions must hold: the text fields and the picture slots are filled separately,
        // and slot 1 gets its ProfilePicture tag only once the pictures are bound.
        pumpUntil("the profile") { field(R.id.editTextAboutYou).text.isNotEmpty() && slot(1).tag is ProfilePicture }
    }

    private fun field(id: Int) = edit.findViewById<EditText>(id)
    /**
     * Index 0 is the view for the main picture; indexes 1 to 3 are the other slots, in order.
     */
    private fun slot(index: Int) = edit.findViewById<ImageView>(
            listOf(R.id.ivAccountPictureChosen, R.id.ivAccountPictureFirst, R.id.ivAccountPictureSecond, R.id.ivAccountPictureThird)[index])
    private fun anna() = server { users["u_anna"]!! }
    /**
     * Sorting by ordering, then mapping to (imageUrl, ordering) pairs, lets the tests compare the
     * server's list without caring how it is stored.
     */
    private fun pictures() = server { users["u_anna"]!!.pictures.sortedBy { it.ordering }.map { it.imageUrl to it.ordering } }

    /** A DragEvent as the framework hands it to the views (its factory is hidden). */
    private fun dragEvent(action: Int, dragged: View): DragEvent {
        // Takes the static obtain overload with the most parameters and fills its arguments by
        // type, so the code does not rely on one exact parameter list.
        val obtain = DragEvent::class.java.declaredMethods.filter { it.name == "obtain" && Modifier.isStatic(it.modifiers) }.maxByOrNull { it.parameterCount }!!
        var actionGiven = false
        val args = obtain.parameterTypes.map {
            when (it) {
                // Only the first int parameter receives the action; every later int gets 0. With
                // obtain(int action, float x, float y, …), the action lands first and x and y
                // become 0f.
                Int::class.javaPrimitiveType -> if (actionGiven) 0 else action.also { actionGiven = true }
                Float::class.javaPrimitiveType -> 0f
                Boolean::class.javaPrimitiveType -> false
                // Object parameters, such as the local state, receive the dragged view; any other
                // reference type gets null.
                Any::class.java -> dragged
                else -> null
            }
        }
        return obtain.apply { isAccessible = true }.invoke(null, *args.toTypedArray()) as DragEvent
    }

    /** The user long-presses [dragged] and drops it on [target]; gives whether the drop was taken. */
    private fun drag(dragged: View, target: View): Boolean {
        // The long-press comes first, as a user's would, and only then does the target receive the
        // drag start and the drop.
        dragged.performLongClick()
        target.dispatchDragEvent(dragEvent(DragEvent.ACTION_DRAG_STARTED, dragged))
        // dispatchDragEvent returns whether the target's listener accepted the drop, so false
        // means the drop was refused.
        return target.dispatchDragEvent(dragEvent(DragEvent.ACTION_DROP, dragged))
    }

    @Test
    fun loadsTheProfileSavesTheFilledFieldsSyncsTheAgeAndOpensTheSeries() {
        assertEquals("Books, coffee and long walks by the Spree.", field(R.id.editTextAboutYou).text.toString())
        assertEquals("Bookseller at Buchladen Mitte", field(R.id.editTextWork).text.toString())
        assertEquals("Humboldt-Universität", field(R.id.editTextEducation).text.toString())
        assertEquals("Berlin, Germany", field(R.id.editTextLocation).text.toString())

        field(R.id.editTextAboutYou).requestFocus()
        field(R.id.editTextAboutYou).setText("Tea, not coffee.")
        // The emptied education field has to be left out of the saved edit entirely, as checked
        // below.
        field(R.id.editTextEducation).setText("")
        shadowOf(edit).clickMenuItem(R.id.action_account_update_done)
        // The wait is only for aboutMe; the other fields arrive in the same save, so they are
        // checked right after it.
        pumpUntil("the saved profile") { anna().edited["aboutMe"] == "Tea, not coffee." }
        assertEquals("Bookseller at Buchladen Mitte", anna().edited["work"])
        assertEquals("Berlin, Germany", anna().edited["location"])
        assertNull("an empty field is left out", anna().edited["education"])

        // Sets a wrong age on the server so the sync has a visible effect; the wait below compares
        // the age with ageOf(account).
        server { users["u_anna"]!!.age = 5 }
        edit.findViewById<View>(R.id.btEditProfileSynchronizeAge).performClick()
        pumpUntil("the age from Facebook") { anna().age == server { ageOf(users["u_anna"]!!.account) } }

        edit.findViewById<View>(R.id.btEditProfileChooseSeries).performClick()
        assertEquals(SeriesActivity::class.java.name, shadowOf(edit).nextStartedActivity.component!!.className)
    }

    @Test
    fun addsAPictureThroughGalleryAndCropButNotFromACancelledCrop() {
        val photo = File(app.cacheDir, "gallery.png")
        photo.outputStream().use { Bitmap.createBitmap(300, 200, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.BLUE) }.compress(Bitmap.CompressFormat.PNG, 100, it) }

        // The user taps the free slot and allows storage access.
        slot(2).performClick()
        // Robolectric shows no permission dialog, so the test supplies both the grant and the
        // activity's callback itself, using the request code the activity asked with.
        val permission = shadowOf(edit).lastRequestedPermission
        assertEquals(112, permission.requestCode)
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE)
        edit.onRequestPermissionsResult(112, permission.requestedPermissions, intArrayOf(PackageManager.PERMISSION_GRANTED))

        // Answers the gallery pick with the prepared file and returns the crop intent the activity
        // starts next.
        fun pickFromGallery(): Intent {
            val pick = shadowOf(edit).nextStartedActivityForResult
            assertEquals(Intent.ACTION_PICK, pick.intent.action)
            shadowOf(edit).receiveResult(pick.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(photo)))
            val crop = shadowOf(edit).nextStartedActivityForResult.intent
            assertEquals(CropImage::class.java.name, crop.component!!.className)
            return crop
        }

        // The user backs out of the crop: nothing is uploaded.
        shadowOf(edit).receiveResult(pickFromGallery(), Activity.RESULT_CANCELED, null)

        // Tried again, the crop runs and its square picture goes into the slot.
        slot(2).performClick()
        val crop = pickFromGallery()
        // Creating CropImage with the crop intent runs the crop, and its result code and intent
        // are then handed back to the editor.
        val cropper = Robolectric.buildActivity(CropImage::class.java, crop).create().get()
        assertEquals(Activity.RESULT_OK, shadowOf(cropper).resultCode)
        shadowOf(edit).receiveResult(crop, shadowOf(cropper).resultCode, shadowOf(cropper).resultIntent)
        // The account starts with two pictures, so three means exactly one was added.
        pumpUntil("the new picture") { pictures().size == 3 && slot(2).tag is ProfilePicture }
        // The new picture takes the next ordering, so the orderings stay contiguous from 0.
        assertEquals(listOf(0, 1, 2), pictures().map { it.second })
        val uploads = server { files.filterKeys { it.startsWith("uploads/") } }
        assertEquals(1, uploads.size)
        // The stored URL is restUrl + "static/" + the upload's key. With only one upload, it
        // belongs to the crop that went through.
        assertEquals(pictures()[2].first, LocalServer.restUrl + "static/" + uploads.keys.single())
    }

    @Test
    fun reordersPicturesByDragAndDeletesOneDroppedOnTheBucket() {
        // Destructuring takes the first two pictures in order: the main one, then the first extra.
        val (main, first) = pictures().map { it.first }
        val bucket = edit.findViewById<View>(R.id.ivDeleteBucket)

        // Dropping slot 1 on slot 0 swaps the two pictures, and the server then holds first at
        // ordering 0 and main at 1.
        assertTrue(drag(slot(1), slot(0)))
        pumpUntil("the new order") { pictures() == listOf(first to 0, main to 1) }

        // The main picture can't be deleted.
        assertFalse(drag(slot(0), bucket))

        // After the swap, slot 1 holds the former main picture, which can now be deleted; confirm
        // taps the positive button of the latest dialog.
        assertTrue(drag(slot(1), bucket))
        confirm()
        pumpUntil("the picture deleted") { pictures() == listOf(first to 0) }
        // Its slot holds it no more, so a later swap can't send it again.
        pumpUntil("the emptied slot") { slot(1).tag !is ProfilePicture }
    }
}
