package com.bellerex.analytics

import android.content.Context
import android.util.Log
import com.bellerex.config.Config

/**
 * Screen views and events for analytics. No analytics service is reachable here, so each hit is
 * written to the log.
 */
object GATrackingHelper {

    @JvmStatic
    fun startTracking(context: Context, screenName: String) {
        Log.d(Config.LOG_TAG, "Analytics screen view: $screenName")
    }

    @JvmStatic
    fun sendEvent(context: Context, category: String, action: String, label: String) {
        Log.d(Config.LOG_TAG, "Analytics event: category=$category, action=$action, label=$label")
    }
}
