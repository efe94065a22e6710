// The start driver: it does the host's part to run the app under Robolectric (this machine's
// Android) from its launcher, as `mvn -B -Pstart test` does; it is not a test of the app. It starts
// the local stand-in of the app's server, sets the device's location, launches StartActivity,
// follows each activity the app starts, taps as a user would (the login sheet, the Facebook
// button, "allow" on the location prompt), and prints and photographs (target/screens/) each
// screen it reaches.
package com.bellerex.start

import android.Manifest
import android.app.Activity
import android.app.Application
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.Canvas
import android.location.Location
import android.location.LocationManager
import android.os.Looper
import android.support.v7.widget.RecyclerView
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.bellerex.R
import com.bellerex.activities.StartActivity
import com.bellerex.config.Config
import com.bellerex.server.LocalServer
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config as RobolectricConfig
import org.robolectric.annotation.GraphicsMode
import java.io.File
import java.net.URI

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@RobolectricConfig(qualifiers = "w360dp-h640dp-xhdpi")
class StartDriver {

    private val app: Application get() = RuntimeEnvironment.getApplication()
    private var shots = 0

    @Test
    fun start() {
        LocalServer.start(URI(Config.SERVER_URL).port, URI(Config.SOCKET_SERVER_URL).port)
        try {
            setDeviceLocation(52.5200, 13.4050)

            val start = launch(Intent(app, StartActivity::class.java))
            val login = follow(start)
            show(login)

            // The user opens the sign-in sheet and taps the Facebook button.
            login.findViewById<View>(R.id.llVisibleInfoContainer).performClick()
            idle()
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
            pumpUntil("the tiles' pictures") { ArrayList<String>().also { collectTexts(grid, it) }.isNotEmpty() }
            show(main, "home grid with ${grid.adapter!!.itemCount} tiles")
        } finally {
            LocalServer.stop()
        }
    }

    private fun setDeviceLocation(latitude: Double, longitude: Double) {
        val locationManager = app.getSystemService(Context.LOCATION_SERVICE) as LocationManager
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, true)
        shadowOf(locationManager).simulateLocation(Location(LocationManager.GPS_PROVIDER).apply {
            this.latitude = latitude
            this.longitude = longitude
            accuracy = 20f
            time = System.currentTimeMillis()
        })
    }

    private fun launch(intent: Intent): Activity {
        @Suppress("UNCHECKED_CAST")
        val type = Class.forName(intent.component!!.className) as Class<Activity>
        return Robolectric.buildActivity(type, intent).setup().get().also { idle() }
    }

    /** Waits for the activity that [from] starts, and launches it. */
    private fun follow(from: Activity): Activity {
        var next: Intent? = null
        pumpUntil("the screen after ${from.javaClass.simpleName}") {
            next = shadowOf(app).nextStartedActivity ?: shadowOf(from).nextStartedActivity
            next != null
        }
        return launch(next!!)
    }

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    private fun pumpUntil(what: String, done: () -> Boolean) {
        val end = System.currentTimeMillis() + 20_000
        while (!done()) {
            check(System.currentTimeMillis() < end) { "the app did not reach $what" }
            idle()
            Thread.sleep(20)
        }
        idle()
    }

    /** Prints the screen's name and the texts it shows, and writes a PNG of it. */
    private fun show(activity: Activity, what: String = "") {
        val root = activity.window.decorView
        val texts = ArrayList<String>()
        collectTexts(root, texts)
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

    private fun collectTexts(view: View, texts: MutableList<String>) {
        if (!view.isShown) return
        if (view is TextView && view.text.isNotBlank()) texts.add(view.text.toString().replace('\n', ' '))
        if (view is ViewGroup) for (i in 0 until view.childCount) collectTexts(view.getChildAt(i), texts)
    }
}
