package com.bellerex.job

import android.app.Notification
import android.app.NotificationManager
import android.content.Context
import android.location.LocationManager
import com.bellerex.TestSupport
import com.bellerex.TestSupport.app
import com.bellerex.TestSupport.pumpUntil
import com.bellerex.WinksApplication
import com.bellerex.activities.MainActivity
import com.bellerex.activities.ProfileActivity
import com.bellerex.helpers.DatabaseOpenHelper
import com.evernote.android.job.Job
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class FetchUsersJobTest {

    @get:Rule
    val appAndServer = TestSupport.AppAndServer()
    private val notifications get() = app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

    @Before
    fun setUp() {
        shadowOf(app.getSystemService(Context.LOCATION_SERVICE) as LocationManager).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true)
    }

    /** The nearby-users notification: its text and the activity and user it opens. */
    private fun nearbyNotification(): Triple<String, String, String?>? {
        val notification = shadowOf(notifications).getNotification(30) ?: return null
        val open = shadowOf(notification.contentIntent).savedIntents.last()
        return Triple(notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString(), open.component!!.className, open.getStringExtra("friend_user_id"))
    }

    @Test
    fun aNewNearbyUserIsAnnouncedOnceAndNeverAFriendOrTheSameGender() {
        // Alex (male) as the location job leaves him: 300 m from Max (male), 1.5 km from Sofia and 1.7 km from Anna, a friend.
        WinksApplication.sUserLatitude = 52.51; WinksApplication.sUserLongitude = 13.428; WinksApplication.sLocationAccuracy = 1000.0
        TestSupport.signInWithFacebook("local-facebook-token")
        Robolectric.buildActivity(MainActivity::class.java).setup()
        pumpUntil("the Facebook friends") { DatabaseOpenHelper.getInstance(app).isFacebookUserAlreadyInDb("100000000000001") }

        assertEquals(listOf(Job.Result.SUCCESS), AndroidJobHost.runScheduledJobs(WinksJobs.USERS_FETCH.name))
        assertEquals(Triple("New people nearby: Sofia is near you. Say hi to her!", ProfileActivity::class.java.name, "u_sofia"), nearbyNotification())

        // A wider fix also reaches Mia and Lena (a friend); Sofia was announced already.
        notifications.cancelAll()
        WinksApplication.sLocationAccuracy = 2000.0
        WinksJobs.USERS_FETCH.startJob(null) // as the next start of MainActivity does
        AndroidJobHost.runScheduledJobs(WinksJobs.USERS_FETCH.name)
        assertEquals("u_mia", nearbyNotification()?.third)
    }
}
