/*
 * Checks what MainActivity's first start imports from Facebook: album photos become the user's
 * pictures on the server, and Facebook friends who use the app go into the local database. Each
 * case signs in with an access token the local server knows, starts MainActivity, and waits with
 * pumpUntil because the import runs asynchronously. The server block edits users and accounts
 * beforehand to build the case under test.
 */
package com.bellerex.helpers

import com.bellerex.TestSupport
import com.bellerex.TestSupport.pumpUntil
import com.bellerex.TestSupport.server
import com.bellerex.activities.MainActivity
import com.bellerex.server.Account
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
    /**
     * Read through a getter so each use gets the database instance for this test's application.
     */
    private val db get() = DatabaseOpenHelper.getInstance(TestSupport.app)

    /**
     * Finds the server user whose account has this token; first throws if no such user exists,
     * which fails the test.
     */
    private fun pictures(accessToken: String) = server { users.values.first { it.account.accessToken == accessToken }.pictures.map { it.imageUrl } }

    @Test
    fun aNewUserGetsAlbumPhotosAndFriends() {
        TestSupport.signInWithFacebook("local-facebook-token")
        Robolectric.buildActivity(MainActivity::class.java).setup()

        val photos = server { accounts["local-facebook-token"]!!.photoUrls }
        // Only the first three album photos are expected to be uploaded.
        pumpUntil("the album photos on the server") { pictures("local-facebook-token") == photos.take(3) }
        // Once one friend is stored, the checks below assume the rest of the import has finished
        // too.
        pumpUntil("the friends") { db.isFacebookUserAlreadyInDb("100000000000001") }
        // Graph lists the friends who use the app: Anna, Lena, Max; not Nora (no user) nor strangers.
        assertTrue(db.isFacebookUserAlreadyInDb("100000000000002") && db.isFacebookUserAlreadyInDb("100000000000003"))
        assertFalse(db.isFacebookUserAlreadyInDb("100000000000020") || db.isFacebookUserAlreadyInDb("100000000000004"))
    }

    @Test
    fun photosComeWithoutFriendsOnTheAppAndFriendsWithoutAnAlbum() {
        // Max's only Facebook friend, Alex, hasn't signed up
        server { users["u_max"]!!.pictures.clear() }
        TestSupport.signInWithFacebook("max-facebook-token")
        Robolectric.buildActivity(MainActivity::class.java).setup()
        val photos = server { accounts["max-facebook-token"]!!.photoUrls }
        // Here the whole photo list is expected, with no take(3).
        pumpUntil("Max's album photos on the server") { pictures("max-facebook-token") == photos }

        // Kim has no photos, and Anna for a friend
        server { accounts["kim-facebook-token"] = Account("kim-facebook-token", "100000000000030", "Kim", null, null, null, null, null, null, null, null,
                emptyList(), listOf("100000000000001"), emptyList()) }
        TestSupport.signInWithFacebook("kim-facebook-token")
        Robolectric.buildActivity(MainActivity::class.java).setup()
        // An account with no photos still gets its one friend imported.
        pumpUntil("Kim's friend") { db.isFacebookUserAlreadyInDb("100000000000001") }
    }

    @Test
    fun aUserWithPicturesOnlyGetsFriends() {
        // Leaves u_anna exactly one uploaded picture, so the photo import is skipped.
        server { users["u_anna"]!!.pictures.apply { clear(); add(Picture("own.png", 0, "upload", "own.png")) } }
        TestSupport.signInWithFacebook("anna-facebook-token")
        Robolectric.buildActivity(MainActivity::class.java).setup()

        pumpUntil("the friends") { db.isFacebookUserAlreadyInDb("100000000000002") }
        // The picture list is unchanged: no album photos were added next to own.png.
        assertEquals(listOf("own.png"), pictures("anna-facebook-token"))
    }
}
