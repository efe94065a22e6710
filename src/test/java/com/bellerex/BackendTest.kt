/*
 * Runs DataManager against a local server that the rule starts together with the app.
 */
package com.bellerex

import com.bellerex.data.DataManager
import com.bellerex.helpers.DatabaseOpenHelper
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The app's DataManager against the local server. */
@RunWith(RobolectricTestRunner::class)
class BackendTest {

    @get:Rule
    val appAndServer = TestSupport.AppAndServer()

    /**
     * After a sign-in, the logged user is fetched. The users table is then emptied, and asking for
     * the cached user must still give the same webId, so the cache path falls back to the server.
     */
    @Test
    fun theCachedLoggedUserFallsThroughToTheServerWhenTheDatabaseHasNone() {
        TestSupport.signIn("local-facebook-token")
        val me = DataManager().getLoggedUser().blockingFirst()
        assertEquals("Alex", me.firstName)
        DatabaseOpenHelper.getInstance(TestSupport.app).writableDatabase.delete("users", null, null)
        assertEquals(me.webId, DataManager().getLoggedUser(fromCache = true).blockingFirst().webId)
    }
}
