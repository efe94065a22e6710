package com.bellerex.activities

import android.Manifest
import android.app.Activity
import android.app.Application
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.location.LocationManager
import android.os.Looper
import android.support.v7.app.AlertDialog
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.bellerex.TestSupport
import com.bellerex.server.LocalServer
import com.bellerex.server.ServerState
import org.junit.Assert.assertEquals
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

/** What the tests of the settings, edit profile, series, contact and dialog jobs share. */
object SettingsJobs {
    val app: Application get() = RuntimeEnvironment.getApplication()

    fun idle() = shadowOf(Looper.getMainLooper()).idle()

    fun <T> server(read: ServerState.() -> T): T = synchronized(LocalServer.lock) { LocalServer.state.read() }

    /** Signs in, then starts the app from its launcher as a returning user. */
    fun launchMain(accessToken: String): MainActivity {
        TestSupport.signIn(accessToken)
        return launch()
    }

    /** StartActivity, on a device with location on and allowed, routes to MainActivity, which is started. */
    fun launch(): MainActivity {
        started()
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        shadowOf(app.getSystemService(Context.LOCATION_SERVICE) as LocationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, true)
        val start = Robolectric.buildActivity(StartActivity::class.java).setup().get()
        val intent = shadowOf(start).nextStartedActivity
        assertEquals(MainActivity::class.java.name, intent.component!!.className)
        return Robolectric.buildActivity(MainActivity::class.java, intent).setup().get().also { idle() }
    }

    /** The activities started since the last call, in the order started. */
    fun started(): List<Intent> = generateSequence { shadowOf(app).nextStartedActivity }.toList().asReversed()

    fun latestDialog() = ShadowDialog.getLatestDialog()

    /** Taps the positive button of the latest (support) alert dialog. */
    fun confirm() = (latestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()

    fun string(id: Int): String = app.getString(id)

    /** Whether the activity's window shows [text] (e.g. in a snackbar). */
    fun shows(activity: Activity, text: String): Boolean = idle().let { shows(activity.window.decorView, text) }

    private fun shows(view: View, text: String): Boolean = (view is TextView && view.text.toString() == text) ||
            (view is ViewGroup && (0 until view.childCount).any { shows(view.getChildAt(it), text) })
}
