/*
 * Base for screens with an optional toolbar and a list of local broadcast events. onCreate asks
 * the subclass for its events and its layout. If the layout has a view with id toolbar, that view
 * becomes the action bar. Events are registered with the local broadcast manager in onResume and
 * unregistered in onPause, so they are received only while the screen is in the foreground.
 */
package com.bellerex.activities

import android.os.Bundle
import android.support.v4.app.ActivityCompat
import android.support.v4.content.LocalBroadcastManager
import android.support.v7.app.AppCompatActivity
import android.support.v7.widget.Toolbar
import android.view.View
import android.view.ViewTreeObserver

import com.bellerex.R
import com.bellerex.events.Event

abstract class ToolbarActivityBase : AppCompatActivity() {

    protected var toolbar: Toolbar? = null
        private set
    private lateinit var events: MutableList<Event>

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The list is built here so it exists before onResume walks it; an override runs before
        // the layout is set and cannot use views yet.
        events = registerEvents()
        setContentView(getResourceLayout())
        toolbar = findViewById<View>(R.id.toolbar) as Toolbar?
        if (toolbar != null) {
            setSupportActionBar(toolbar)
        }
    }

    override fun onResume() {
        super.onResume()
        val bm = LocalBroadcastManager.getInstance(this)
        for (e in events)
            e.register(bm)
    }

    override fun onPause() {
        super.onPause()
        val bm = LocalBroadcastManager.getInstance(this)
        for (e in events)
            e.unregister(bm)
    }

    override fun onDestroy() {
        events.clear()
        super.onDestroy()
    }

    /**
     * The default has no events, so a subclass that doesn't override gets no broadcasts.
     */
    protected open fun registerEvents(): MutableList<Event> {
        return ArrayList()
    }

    protected abstract fun getResourceLayout(): Int

    /**
     * Meant for a postponed enter transition: the transition starts once the shared element is
     * laid out and about to draw. The listener removes itself, so this happens only once.
     */
    protected fun scheduleStartPostponedTransition(sharedElement: View) {
        sharedElement.viewTreeObserver.addOnPreDrawListener(object : ViewTreeObserver.OnPreDrawListener {
            override fun onPreDraw(): Boolean {
                sharedElement.viewTreeObserver.removeOnPreDrawListener(this)
                ActivityCompat.startPostponedEnterTransition(this@ToolbarActivityBase)
                return true
            }
        })
    }
}
