package com.bellerex.fragments

import android.os.Bundle
import android.support.v4.app.Fragment
import android.support.v4.content.LocalBroadcastManager

import com.bellerex.events.Event

open class BaseFragment : Fragment() {

    private var events: List<Event> = ArrayList()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Events are registered in onResume and unregistered in onPause. Broadcasts therefore
        // reach them only while this fragment is resumed.
        events = registerEvents()
    }

    override fun onResume() {
        super.onResume()
        val bm = LocalBroadcastManager.getInstance(context!!)
        for (e in events)
            e.register(bm)
    }

    override fun onPause() {
        super.onPause()
        val bm = LocalBroadcastManager.getInstance(context!!)
        for (e in events)
            e.unregister(bm)
    }

    /**
     * Subclasses return their events here.
     */
    protected open fun registerEvents(): List<Event> {
        return ArrayList()
    }
}
