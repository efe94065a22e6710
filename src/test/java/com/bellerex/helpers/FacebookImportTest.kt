package com.bellerex.helpers

import com.bellerex.TestSupport
import com.bellerex.TestSupport.pumpUntil
import com.bellerex.activities.MainActivity
import com.bellerex.server.LocalServer
import com.bellerex.server.Picture
import com.facebook.AccessToken
import com.facebook.FacebookSdk
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class FacebookImportTest {

    private val db get() = DatabaseOpenHelper.getInstance(RuntimeEnvironment.getApplication())

    @Before
    fun setUp() {
        TestSupport.resetApp()
        TestSupport.startServer()
    }

    @After
    fun tearDown() = LocalServer.stop()

    private fun pictures(accessToken: String) = synchronized(LocalServer.lock) {
        LocalServer.state.users.values.first { it.account.accessToken == accessToken }.pictures.map { it.imageUrl }
    }

    @Test
    fun aNewUserGetsAlbumPhotosAndFriends() {
        signInWithFacebook("local-facebook-token")
        Robolectric.buildActivity(MainActivity::class.java).setup()

        val photos = synchronized(LocalServer.lock) { LocalServer.state.accounts["local-facebook-token"]!!.photoUrls }
        pumpUntil("the album photos on the server") { pictures("local-facebook-token") == photos.take(3) }
        pumpUntil("the friends") { db.isFacebookUserAlreadyInDb("100000000000001") }
        // Graph lists the friends who use the app: Anna, Lena, Max; not Nora (no user) nor strangers.
        assertTrue(db.isFacebookUserAlreadyInDb("100000000000002") && db.isFacebookUserAlreadyInDb("100000000000003"))
        assertFalse(db.isFacebookUserAlreadyInDb("100000000000020") || db.isFacebookUserAlreadyInDb("100000000000004"))
    }

    @Test
    fun aUserWithPicturesOnlyGetsFriends() {
        synchronized(LocalServer.lock) {
            LocalServer.state.users["u_anna"]!!.pictures.apply { clear(); add(Picture("own.png", 0, "upload", "own.png")) }
        }
        signInWithFacebook("anna-facebook-token")
        Robolectric.buildActivity(MainActivity::class.java).setup()

        pumpUntil("the friends") { db.isFacebookUserAlreadyInDb("100000000000002") }
        assertEquals(listOf("own.png"), pictures("anna-facebook-token"))
    }

    companion object {
        /** Signs in as LoginActivity leaves it: the server session and the current Facebook token. */
        fun signInWithFacebook(accessToken: String) {
            TestSupport.signIn(accessToken)
            FacebookSdk.sdkInitialize(RuntimeEnvironment.getApplication())
            AccessToken.setCurrentAccessToken(AccessToken(accessToken, FacebookSdk.getApplicationId(), null))
        }
    }
}
