/*
 * Handles incoming Firebase data messages. The JSON under the notification key is parsed with a
 * Gson set up with custom deserializers, wrapped as a typed push, and passed to one handler per
 * push kind. Each handler checks whether the app is in the foreground: if so it sends an Event
 * over the local broadcast bus for open screens, otherwise it posts a system notification through
 * NotificationUtils. Invite and chat message pushes are saved to the database first, so repeated
 * ones can be shown as a stacked notification with a count. Invite and accept pushes also raise a
 * stored positive actions counter.
 */
package com.bellerex.services

import android.app.PendingIntent
import android.content.Intent
import android.support.v4.app.NotificationCompat
import android.support.v4.content.LocalBroadcastManager
import android.text.TextUtils
import android.util.Log
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import com.google.gson.Gson
import com.google.gson.GsonBuilder
import com.bellerex.R
import com.bellerex.activities.ChatActivity
import com.bellerex.activities.MainActivity
import com.bellerex.activities.ProfileActivity
import com.bellerex.analytics.GATrackingHelper
import com.bellerex.analytics.MixPanelTrackingHelper
import com.bellerex.config.Config
import com.bellerex.events.Event
import com.bellerex.helpers.DatabaseOpenHelper
import com.bellerex.managers.SharedPrefManager
import com.bellerex.models.ChatMessage
import com.bellerex.models.Game
import com.bellerex.models.GameDeserializer
import com.bellerex.models.Notification
import com.bellerex.models.NotificationDeserializer
import com.bellerex.models.Vote
import com.bellerex.models.VoteDeserializer
import com.bellerex.push.GameAcceptPush
import com.bellerex.push.GameInvitePush
import com.bellerex.push.GameMessagePush
import com.bellerex.push.GameUpdatePush
import com.bellerex.push.GameVotePush
import com.bellerex.push.Push
import com.bellerex.utilities.NotificationUtils
import com.bellerex.utilities.StringUtils
import java.util.Locale

class WinksFcmListenerService : FirebaseMessagingService() {

    /**
     * Key in the message data map that holds the notification JSON; a missing or empty value makes
     * onMessageReceived do nothing.
     */
    private val EXTRAS_KEY = "notification"
    /**
     * Key for the sender image URL, read only for invite pushes.
     */
    private val IMAGE_URL_KEY = "imageUrl"

    /**
     * Built anew for each message in onMessageReceived before any handler runs; sendVoteBroadcast
     * reuses it to parse the vote, so it must not be reached before that assignment.
     */
    private lateinit var gson: Gson
    /**
     * Recreated for each message; the handlers dereference it with !!, which holds because it is
     * set before dispatch.
     */
    private var notificationUtils: NotificationUtils? = null

    override fun onMessageReceived(message: RemoteMessage?) {
        super.onMessageReceived(message)

        notificationUtils = NotificationUtils(this)

        // A null message throws here; the data map is the only part of the message that is read.
        val extras = message!!.data

        // The three adapters route Notification, Vote and Game through their custom deserializers.
        gson = GsonBuilder()
                .registerTypeAdapter(Notification::class.java, NotificationDeserializer())
                .registerTypeAdapter(Vote::class.java, VoteDeserializer())
                .registerTypeAdapter(Game::class.java, GameDeserializer()).create()

        Log.d(Config.LOG_TAG, "WinksFcmListenerService started")

        val notificationJson = extras[EXTRAS_KEY]

        if (!TextUtils.isEmpty(notificationJson)) {

            val notification = gson.fromJson<Notification>(notificationJson, Notification::class.java)

            // Read once before dispatch, so the invite and accept branches each store this value
            // plus one; for example, a stored 4 becomes 5.
            val positiveActionsSoFar = SharedPrefManager.getIntSharedPreference(SharedPrefManager.USER_POSITIVE_ACTIONS_RECEIVED)

            if (!extras.isEmpty()) {

                // The push kind comes from the parsed type field and the raw extras; kinds not
                // matched by the checks below are dropped without a log.
                val push = Push(notification.type, extras, gson)

                Log.i(Config.LOG_TAG, "Received extras: " + extras.toString())

                if (push is GameInvitePush) {
                    SharedPrefManager.setIntSharedPreference(SharedPrefManager.USER_POSITIVE_ACTIONS_RECEIVED, positiveActionsSoFar + 1)
                    // Invite pushes must carry an image URL; a missing key throws here, after the
                    // counter has already been incremented.
                    val imageUrl = extras[IMAGE_URL_KEY]!!
                    showGameInviteNotification(notification, imageUrl)

                } else if (push is GameAcceptPush) {
                    SharedPrefManager.setIntSharedPreference(SharedPrefManager.USER_POSITIVE_ACTIONS_RECEIVED, positiveActionsSoFar + 1)
                    showGameAcceptNotification(push)

                } else if (push is GameUpdatePush) {
                    showGameUpdateNotification(notification, push)

                } else if (push is GameMessagePush) {
                    showGameAddMessageNotification(notification, push)

                } else if (push is GameVotePush) {
                    // Votes produce no notification, only an in-app broadcast.
                    sendVoteBroadcast(push)
                }
            } else {
                Log.d(Config.LOG_TAG, "WinksFcmListenerService: Intent with empty extras")
            }
        }
    }

    /**
     * Parses the vote JSON carried in the push and broadcasts it with the game resource id; when
     * the app is in the background, the vote is dropped.
     */
    private fun sendVoteBroadcast(gameVotePush: GameVotePush) {

        if (NotificationUtils.isAppInForeground()) {
            val vote = gson.fromJson<Vote>(gameVotePush.vote, Vote::class.java)
            val event = Event.NewVote.intent(vote, gameVotePush.gameResourceId)
            LocalBroadcastManager.getInstance(this).sendBroadcast(event)
        }
    }

    /**
     * In the background, posts a game update notification whose tap opens MainActivity with the
     * games selection flag; in the foreground, forwards the whole push as a GameUpdate event.
     */
    private fun showGameUpdateNotification(notification: Notification, gameUpdatePush: GameUpdatePush) {

        if (!NotificationUtils.isAppInForeground()) {

            var contentIntent = Intent(this, MainActivity::class.java)
            contentIntent.putExtra("select_games_extra", true)

            val notificationText = notification.message
            val title = resources.getString(R.string.winks).toUpperCase()

            val boldText = StringUtils.makeBold(notificationText)
            val style = NotificationCompat.BigTextStyle().bigText(boldText)

            // Passes the plain text as content and the bold text only inside the BigTextStyle,
            // together with 80 and FLAG_UPDATE_CURRENT, which keeps a matching PendingIntent and
            // replaces its extras.
            notificationUtils!!.showNotification(gameUpdatePush.imageUrl, title, notificationText,
                    contentIntent, 80,
                    PendingIntent.FLAG_UPDATE_CURRENT, style)

        } else {
            val intent = Event.GameUpdate.intent(gameUpdatePush)
            LocalBroadcastManager.getInstance(this).sendBroadcast(intent)
        }
    }

    /**
     * Foreground accepts go straight to open screens as a GameAccept event; background ones are
     * tracked in both analytics helpers and shown as a notification that opens the chat for the
     * game.
     */
    private fun showGameAcceptNotification(gameAcceptPush: GameAcceptPush) {

        if (NotificationUtils.isAppInForeground()) {

            val event = Event.GameAccept.intent(gameAcceptPush)
            LocalBroadcastManager.getInstance(this).sendBroadcast(event)

        } else {
            val label = "Got winked back"

            MixPanelTrackingHelper.track(this, label)
            GATrackingHelper.sendEvent(this, "Winks actions", label, "")


            val prefix = resources.getString(R.string.title_for_profile_notification)
            // The localized template receives the accepting user's name, and the profile title
            // prefix is joined in front before bolding.
            val acceptedText = String.format(Locale.getDefault(), resources.getString(R.string.notification_accepted_game_invite), gameAcceptPush.userName)
            val boldText = StringUtils.makeBold(prefix+acceptedText)

            val contentIntent = Intent(this, ChatActivity::class.java)
            contentIntent.putExtra("game_id_extra", gameAcceptPush.gameId)

            notificationUtils!!.showNotification(gameAcceptPush.imageUrl,
                    resources.getString(R.string.winks).toUpperCase(), boldText,
                    contentIntent, 2)
        }
    }

    /**
     * Foreground invites only send the inviter's first name and id as a GameInvite event and are
     * not stored; background invites are saved first, so the stored list decides between a single
     * and a stacked notification.
     */
    private fun showGameInviteNotification(notification: Notification, imageUrl: String) {

        if (NotificationUtils.isAppInForeground()) {
            val winkedFirstName = notification.winkedFirstName
            val winkedUserID = notification.winked
            val broadcastIntent = Event.GameInvite.intent(winkedFirstName, winkedUserID)
            LocalBroadcastManager.getInstance(this).sendBroadcast(broadcastIntent)

        } else {

            val dbInstance = DatabaseOpenHelper.getInstance(this)
            dbInstance.storeNotification(notification)
            // Read after the store call, so it includes the invite just saved; an empty list posts
            // nothing.
            val notifications = dbInstance.lastNotificationList

            if (notifications.size == 1) {

                val prefix = getString(R.string.title_for_profile_notification)
                val invitedText = String.format(Locale.getDefault(), resources.getString(R.string.snackbar_user_invited_you), notification.winkedFirstName)
                val boldText = StringUtils.makeBold(prefix+invitedText)

                val contentIntent = Intent(this, ProfileActivity::class.java)
                contentIntent.putExtra("friend_user_id", notification.winked)
                notificationUtils!!.showNotification(imageUrl,
                        resources.getString(R.string.winks).toUpperCase(),
                        boldText, contentIntent, 1)

            } else if (notifications.size > 1) {

                // Example: four stored invites give a title of 4 followed by the stacked title
                // text, lines for entries 0 and 1, and a summary of +3 with the plural text.
                val title = notifications.size.toString() + resources.getString(R.string.notification_title_stacked)
                val notificationText = resources.getString(R.string.winks_new_wink_several)

                val firstLinePrefix = resources.getString(R.string.title_for_profile_notification)
                val firstLineText = String.format(Locale.getDefault(), resources.getString(R.string.snackbar_user_invited_you), notifications[0].winkedFirstName)

                val secondLinePrefix = resources.getString(R.string.title_for_profile_notification)
                val secondLineText = String.format(Locale.getDefault(), resources.getString(R.string.snackbar_user_invited_you), notifications[1].winkedFirstName)

                val firstLine = StringUtils.makeBold(firstLinePrefix+firstLineText)
                val secondLine = StringUtils.makeBold(secondLinePrefix+secondLineText)

                // Every wink after the newest one is counted in the summary
                val restNotifications = notifications.size - 1
                val summaryText: String
                if (restNotifications == 1)
                    summaryText = "+" + restNotifications + resources.getString(R.string.summary_text_for_wink_single)
                else
                    summaryText = "+" + restNotifications + resources.getString(R.string.summary_text_for_wink_several)
                val style = NotificationCompat.InboxStyle()
                        .addLine(firstLine).addLine(secondLine)
                        .setBigContentTitle(resources.getString(R.string.winks).toUpperCase())
                        .setSummaryText(summaryText)

                val contentIntent = Intent(this, MainActivity::class.java)
                contentIntent.putExtra("select_games_extra", true)
                // Uses 1 as in the single case, but tapping opens MainActivity with the games
                // selection flag instead of one profile.
                notificationUtils!!.showStackedNotification(imageUrl, title, notificationText,
                        contentIntent, 1, style)
            }
        }
    }

    /**
     * Saves the chat message with the current time before deciding how to show it, so the stored
     * room list already counts it. The app state only decides whether open screens get a
     * GameMessage event with the message count or a notification appears.
     */
    private fun showGameAddMessageNotification(notification: Notification, gameMessagePush: GameMessagePush) {

        val dbInstance = DatabaseOpenHelper.getInstance(this)

        val message = ChatMessage().apply {
            roomName = gameMessagePush.gameRoomName
            text = notification.gameMessage
            userID = gameMessagePush.userId
            time = System.currentTimeMillis()
        }

        dbInstance.storeGameMessage(message)
        // The count sent in the event or shown in the notification title is the size of this list
        // for the room.
        val messages = dbInstance.getLastRoomMessages(gameMessagePush.gameRoomName)


        if (!messages.isEmpty()) {

            if (NotificationUtils.isAppInForeground()) {
                val newGameMessageIntent = Event.GameMessage.intent(gameMessagePush.gameId, messages.size)
                LocalBroadcastManager.getInstance(this).sendBroadcast(newGameMessageIntent)

            } else {

                val chatIntent = Intent(this, ChatActivity::class.java)
                chatIntent.putExtra("game_id_extra", gameMessagePush.gameId)

                val notificationText = notification.gameMessage

                // A single message passes its bold text both as content and inside the
                // BigTextStyle.
                if (messages.size == 1) {
                    val title = resources.getString(R.string.winks).toUpperCase()
                    val boldText = StringUtils.makeBold(notificationText)
                    val style = NotificationCompat.BigTextStyle().bigText(boldText)
                    notificationUtils!!.showNotification(gameMessagePush.imageUrl, title, boldText,
                            chatIntent, 70, PendingIntent.FLAG_UPDATE_CURRENT, style)

                } else {
                    val contentText = resources.getString(R.string.content_text_for_message_notification)
                    val title = messages.size.toString() + resources.getString(R.string.unread_messages_for_chat_for_message_notification)
                    val bigTitle = resources.getString(R.string.winks).toUpperCase()
                    val firstLine = StringUtils.makeBold(messages[0].text)
                    val secondLine = StringUtils.makeBold(messages[1].text)
                    // Two messages are shown as lines, so the summary counts the rest: 5 messages
                    // give +3 with the plural text, 3 give +1 with the singular text, and 2 leave
                    // it empty.
                    var restNotifications = messages.size - 2
                    var summaryText = ""
                    if (restNotifications > 0)
                        if (restNotifications == 1)
                            summaryText = "+" + restNotifications + resources.getString(R.string.summary_text_for_notification_single)
                        else
                            summaryText = "+" + restNotifications + resources.getString(R.string.summary_text_for_notification_several)
                    val style = NotificationCompat.InboxStyle().addLine(firstLine).addLine(secondLine).setBigContentTitle(bigTitle).setSummaryText(summaryText)
                    // Uses 70 and ChatActivity as in the single case, with the message count in
                    // the title.
                    notificationUtils!!.showStackedNotification(gameMessagePush.imageUrl, title, contentText, chatIntent,
                            70, style)
                }
            }
        }
    }

    companion object
}
