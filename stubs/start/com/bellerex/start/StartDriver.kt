// The start driver: it does the host's part to run the app under Robolectric (this machine's
// Android) from its launcher, as `mvn -B -Pstart test` does; it is not a test of the app. It starts
// the local stand-in of the app's server, sets the device's location, launches StartActivity,
// follows each activity the app starts, taps as a user would (the login sheet, the Facebook
// button, "allow" on the location prompt), and prints and photographs (target/screens/) each
// screen it reaches.
package com.bellerex.start

import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.Canvas
import android.support.v7.widget.RecyclerView
import android.view.View
import com.bellerex.R
import com.bellerex.TestSupport
import com.bellerex.TestSupport.app
import com.bellerex.activities.StartActivity
import com.bellerex.server.LocalServer
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config as RobolectricConfig
import org.robolectric.annotation.GraphicsMode
import java.io.File

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@RobolectricConfig(qualifiers = "w360dp-h640dp-xhdpi")
class StartDriver {

    private var shots = 0

    @Test
    fun start() {
        TestSupport.startServer()
        try {
            TestSupport.setDeviceLocation(TestSupport.BERLIN_LAT, TestSupport.BERLIN_LNG)

            val start = launch(Intent(app, StartActivity::class.java))
            val login = follow(start)
            show(login)

            // The user opens the sign-in sheet and taps the Facebook button.
            login.findViewById<View>(R.id.llVisibleInfoContainer).performClick()
            TestSupport.idle()
            show(login, "sign-in sheet")
            login.findViewById<View>(R.id.login_button).performClick()

            val main = follow(login)
            // The user allows the location prompt if the app asks.
            shadowOf(main).lastRequestedPermission?.let {
                shadowOf(app).grantPermissions(*it.requestedPermissions)
                main.onRequestPermissionsResult(it.requestCode, it.requestedPermissions,
                        IntArray(it.requestedPermissions.size) { PackageManager.PERMISSION_GRANTED })
            }
            val grid = main.findViewById<RecyclerView>(R.id.gridRecyclerView)
            pumpUntil("the home grid") { (grid.adapter?.itemCount ?: 0) > 0 }
            // the tiles show their names once their pictures have loaded
            pumpUntil("the tiles' pictures") { TestSupport.texts(grid).isNotEmpty() }
            show(main, "home grid with ${grid.adapter!!.itemCount} tiles")
        } finally {
            LocalServer.stop()
        }
    }

    private fun launch(intent: Intent): Activity {
        @Suppress("UNCHECKED_CAST")
        val type = Class.forName(intent.component!!.className) as Class<Activity>
        return Robolectric.buildActivity(type, intent).setup().get().also { TestSupport.idle() }
    }

    /** Waits for the activity that [from] starts, and launches it. */
    private fun follow(from: Activity): Activity {
        pumpUntil("the screen after ${from.javaClass.simpleName}") { shadowOf(app).peekNextStartedActivity() != null }
        return launch(shadowOf(app).nextStartedActivity)
    }

    private fun pumpUntil(what: String, done: () -> Boolean) = TestSupport.pumpUntil(what, timeoutMs = 20_000, done = done)

    /** Prints the screen's name and the texts it shows, and writes a PNG of it. */
    private fun show(activity: Activity, what: String = "") {
        val root = activity.window.decorView
        val texts = TestSupport.texts(root).filter { it.isNotBlank() }.map { it.replace('\n', ' ') }
        val name = activity.javaClass.simpleName + if (what.isEmpty()) "" else " ($what)"
        println("== screen ${++shots}: $name")
        println("   shows: " + texts.joinToString(" | "))
        val bitmap = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bitmap))
        val file = File("target/screens/%02d-%s.png".format(shots, activity.javaClass.simpleName))
        file.parentFile.mkdirs()
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("   picture: $file")
    }
}
