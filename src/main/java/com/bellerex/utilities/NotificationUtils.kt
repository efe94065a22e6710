/*
 * Builds and posts notifications with a circular large icon, the app's notification sound, default
 * lights and vibration, and a wearable background. The stacked variant opens its intent directly
 * through a PendingIntent keyed by the notification id. It falls back to the launcher icon when no
 * image URL is given. The other variant logs tracking events and builds the intent with its parent
 * back stack. It posts nothing when the image cannot be loaded. Reusing a notification key
 * replaces the earlier notification that has that id.
 */
package com.bellerex.utilities

import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.support.v4.app.NotificationCompat
import android.support.v4.app.NotificationManagerCompat
import android.support.v4.app.TaskStackBuilder

import com.bellerex.R
import com.bellerex.analytics.GATrackingHelper
import com.bellerex.analytics.MixPanelTrackingHelper
import com.bellerex.helpers.BitmapHelper
import com.bellerex.managers.SharedPrefManager

/**
 * Helper for showing notifications.
 */
class NotificationUtils(private val context: Context) {
    private val notificationManager: NotificationManagerCompat = NotificationManagerCompat.from(context)

    fun showStackedNotification(imgUrl: String?, contentTitle: CharSequence, contentText: CharSequence,
            intent: Intent, notificationKey: Int, style: NotificationCompat.Style
    ) {
        // The key is both the request code and the notification id. Intents for different keys
        // therefore stay distinct, while FLAG_UPDATE_CURRENT refreshes the extras for the same
        // key.
        val pendingIntent = PendingIntent.getActivity(context, notificationKey, intent, PendingIntent.FLAG_UPDATE_CURRENT)

        val largeIcon: Bitmap
        if (imgUrl == null) {
            largeIcon = BitmapHelper.getCircleBitmap(
                    BitmapFactory.decodeResource(context.resources, R.drawable.ic_launcher), false)
        } else {
            // The bitmap is loaded on the calling thread, so this method waits for the image
            // before posting.
            largeIcon = BitmapHelper.getCircleBitmap(BitmapHelper.loadBitmap(context, imgUrl), false)
        }
        val wearableExtender = NotificationCompat.WearableExtender().setBackground(largeIcon)

        val builder = NotificationCompat.Builder(context)
                .setSmallIcon(R.drawable.ic_stat_winks_logo)
                .setLargeIcon(largeIcon)
                .setContentTitle(contentTitle)
                .setContentText(contentText)
                .setAutoCancel(true)
                .setSound(context.getNotificationSound())
                .setDefaults(NotificationCompat.DEFAULT_LIGHTS or NotificationCompat.DEFAULT_VIBRATE)
                .extend(wearableExtender)
                .setStyle(style)
        builder.setContentIntent(pendingIntent)
        notificationManager.notify(notificationKey, builder.build())
    }

    /**
     * Generates Java overloads so Java callers can omit the trailing flag and style arguments.
     */
    @JvmOverloads
    fun showNotification(imgUrl: String, contentTitle: CharSequence, contentText: CharSequence,
            intent: Intent, notificationKey: Int, pendingIntentFlag: Int = PendingIntent.FLAG_UPDATE_CURRENT,
            style: NotificationCompat.Style? = null
    ) {
        MixPanelTrackingHelper.track(context, "Got winked")
        GATrackingHelper.sendEvent(context, "Winks actions", "Got winked", "")

        // Construct pending intent
        val stackBuilder = TaskStackBuilder.create(context)
        stackBuilder.addNextIntentWithParentStack(intent)
        // The pending intent launches the target with its declared parent activities beneath it,
        // so Back returns into the app.
        val pendingIntent = stackBuilder.getPendingIntent(notificationKey, pendingIntentFlag)

        val picture: Bitmap? = BitmapHelper.loadBitmap(context, imgUrl)

        // A null bitmap means nothing is shown, although the tracking events above have already
        // been sent.
        if (picture != null) {
            val largeIcon: Bitmap = BitmapHelper.getCircleBitmap(picture, false)

            // Unlike the stacked variant, the wearable background here is the original picture
            // rather than the circle-cropped icon.
            val wearableExtender = NotificationCompat.WearableExtender().setBackground(picture)
            val builder = NotificationCompat.Builder(context)
                    .setSmallIcon(R.drawable.ic_stat_winks_logo)
                    .setLargeIcon(largeIcon)
                    .setContentTitle(contentTitle)
                    .setContentText(contentText)
                    .setAutoCancel(true)
                    .setSound(context.getNotificationSound())
                    .setDefaults(NotificationCompat.DEFAULT_LIGHTS or NotificationCompat.DEFAULT_VIBRATE)
                    .extend(wearableExtender)
            if (style != null) {
                builder.setStyle(style)
            }
            builder.setContentIntent(pendingIntent)

            // Build the notification and issues it with notification manager.
            notificationManager.notify(notificationKey, builder.build())
        }
    }

    companion object {
        fun isAppInForeground(): Boolean =
                SharedPrefManager.getBoolSharedPreference(SharedPrefManager.APP_IS_IN_FOREGROUND)
    }
}
