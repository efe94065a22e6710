package com.bellerex

import android.app.Activity
import android.app.Application
import android.content.Context
import android.content.MutableContextWrapper
import android.os.Bundle
import com.evernote.android.job.JobManager
import com.mixpanel.android.mpmetrics.MixpanelAPI
import com.squareup.picasso.Picasso
import com.bellerex.job.WinksJobsCreator
import com.bellerex.managers.SharedPrefManager

class WinksApplication : Application() {

    /**
     * Kotlin reads it as the property picasso, Kotlin and Java call getPicasso().
     */
    @get:JvmName("picassoInstance")
    lateinit var picasso: Picasso
        private set

    private lateinit var mixPanelTracker: MixpanelAPI

    /**
     * The application's own context, reachable without an instance: a bare WinksApplication in
     * Kotlin and WinksApplication.INSTANCE in Java. onCreate points it at the running application.
     */
    companion object INSTANCE : MutableContextWrapper(null) {
        @JvmField var sUserLatitude = 0.0
        @JvmField var sUserLongitude = 0.0
        @JvmField var sLocationAccuracy = 0.0
        @JvmField var sHasGotInitialLocation = false
        @JvmField var sReferralCode: String? = null
        @JvmField var sCheckedVersionCode = false
        @JvmField var sHasReturnedFromSeries = false
        @JvmField var sUserReturnsFromPlaceOrProfile = false
        @JvmField var sHasResumedFromProfile = false
        @JvmField var sSentNearbyUsersFound = false

        /**
         * The versionCode of the installed app.
         */
        @Suppress("DEPRECATION")
        @JvmStatic
        fun getAppVersion(context: Context): Int =
                context.packageManager.getPackageInfo(context.packageName, 0).versionCode
    }

    override fun onCreate() {
        super.onCreate()
        // SharedPrefManager takes its context from here on first access, so this comes first.
        INSTANCE.setBaseContext(this)

        picasso = Picasso.Builder(this).build()
        mixPanelTracker = MixpanelAPI.getInstance(this, getString(R.string.mixpanel_token))
        JobManager.create(this).addJobCreator(WinksJobsCreator())

        // NotificationUtils.isAppInForeground() reads this flag.
        registerActivityLifecycleCallbacks(object : ActivityLifecycleCallbacks {
            override fun onActivityResumed(activity: Activity) {
                SharedPrefManager.setBoolSharedPreference(SharedPrefManager.APP_IS_IN_FOREGROUND, true)
            }

            override fun onActivityPaused(activity: Activity) {
                SharedPrefManager.setBoolSharedPreference(SharedPrefManager.APP_IS_IN_FOREGROUND, false)
            }

            override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {}
            override fun onActivityStarted(activity: Activity) {}
            override fun onActivityStopped(activity: Activity) {}
            override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {}
            override fun onActivityDestroyed(activity: Activity) {}
        })
        SharedPrefManager.setBoolSharedPreference(SharedPrefManager.APP_IS_IN_FOREGROUND, false)
    }

    fun getPicasso(): Picasso = picasso

    fun getMixPanelTracker(): MixpanelAPI = mixPanelTracker
}
