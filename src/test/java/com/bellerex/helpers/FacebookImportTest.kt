package com.bellerex.helpers

import com.bellerex.TestSupport
import com.bellerex.TestSupport.pumpUntil
import com.bellerex.TestSupport.server
import com.bellerex.activities.MainActivity
import com.bellerex.server.Picture
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class FacebookImportTest {

    @get:Rule
    val appAndServer = TestSupport.AppAndServer()
    private val db get() = DatabaseOpenHelper.getInstance(TestSupport.app)

    private fun pictures(accessToken: String) = server { users.values.first { it.account.accessToken == accessToken }.pictures.map { it.imageUrl } }

    @Test
    fun aNewUserGetsAlbumPhotosAndFriends() {
        TestSupport.signInWithFacebook("local-facebook-token")
        Robolectric.buildActivity(MainActivity::class.java).setup()

        val photos = server { accounts["local-facebook-token"]!!.photoUrls }
        pumpUntil("the album photos on the server") { pictures("local-facebook-token") == photos.take(3) }
        pumpUntil("the friends") { db.isFacebookUserAlreadyInDb("100000000000001") }
        // Graph lists the friends who use the app: Anna, Lena, Max; not Nora (no user) nor strangers.
        assertTrue(db.isFacebookUserAlreadyInDb("100000000000002") && db.isFacebookUserAlreadyInDb("100000000000003"))
        assertFalse(db.isFacebookUserAlreadyInDb("100000000000020") || db.isFacebookUserAlreadyInDb("100000000000004"))
    }

    @Test
    fun aUserWithPicturesOnlyGetsFriends() {
        server { users["u_anna"]!!.pictures.apply { clear(); add(Picture("own.png", 0, "upload", "own.png")) } }
        TestSupport.signInWithFacebook("anna-facebook-token")
        Robolectric.buildActivity(MainActivity::class.java).setup()

        pumpUntil("the friends") { db.isFacebookUserAlreadyInDb("100000000000002") }
        assertEquals(listOf("own.png"), pictures("anna-facebook-token"))
    }
}
