/*
 * Sends and receives in-app broadcast events through a LocalBroadcastManager. Each subclass pairs
 * a companion intent() factory, which builds an Intent whose action is the subclass's simple class
 * name and packs its extras, with a nested Receiver that unpacks the same extras and passes them
 * to the callback given to the constructor. The base class builds its IntentFilter from the
 * runtime subclass name, so a sender and a listener match only by that name. Callers construct a
 * subclass, call register, and later call unregister on the same manager.
 */
package com.bellerex.events

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.support.v4.content.LocalBroadcastManager
import com.bellerex.models.Vote
import com.bellerex.push.GameAcceptPush
import com.bellerex.push.GameUpdatePush

sealed class Event {

    /**
     * javaClass is resolved on the concrete subclass, so for a GameInvite instance the filter
     * action is "GameInvite", the same string GameInvite.intent uses as its action.
     */
    private val intentFilter: IntentFilter

    /**
     * The base init runs before any subclass init, so this is still unset there. Each subclass
     * assigns it in its own init block, and register must not be called before that assignment.
     */
    protected lateinit var receiver: BroadcastReceiver


    init {
        intentFilter = IntentFilter(javaClass.simpleName)
    }

    /**
     * Only broadcasts sent through this same manager with a matching action reach the receiver.
     */
    fun register(localBroadcastManager: LocalBroadcastManager) {
        localBroadcastManager.registerReceiver(receiver, intentFilter)
    }

    /**
     * The receiver is removed from every filter it was registered with on this manager.
     */
    fun unregister(localBroadcastManager: LocalBroadcastManager) {
        localBroadcastManager.unregisterReceiver(receiver)
    }

    class GameInvite(callback: (String, String) -> Unit) : Event() {

        companion object {

            /**
             * The extra keys written here must match the keys that Receiver.onReceive reads, or
             * the callback gets no values.
             */
            fun intent(initiatorName: String, initiatorId: String): Intent {
                val intent = Intent(GameInvite::class.java.simpleName)
                intent.putExtra("initiatorNameExtra", initiatorName)
                intent.putExtra("initiatorIdExtra", initiatorId)
                return intent

            }

        }

        init {
            receiver = Receiver(callback)
        }

        class Receiver(private val callback: (initiatorName: String, initiatorId: String) -> Unit) : BroadcastReceiver() {

            override fun onReceive(context: Context, intent: Intent) {
                val initiatorName = intent.getStringExtra("initiatorNameExtra");
                val initiatorId = intent.getStringExtra("initiatorIdExtra");
                callback(initiatorName, initiatorId)
            }
        }

    }

    /**
     * The Parcelable push object is sent whole as a single extra.
     */
    class GameAccept(callback: (gameAcceptPush: GameAcceptPush) -> Unit) : Event() {

        companion object {

            fun intent(gameAcceptPush: GameAcceptPush): Intent {
                val intent = Intent(GameAccept::class.java.simpleName)
                // GameUpdate uses the same extra key, but the two events do not clash because
                // their actions differ.
                intent.putExtra("gamePushExtra", gameAcceptPush)
                return intent

            }

        }

        init {
            receiver = Receiver(callback)
        }

        class Receiver(private val callback: (gamePush: GameAcceptPush) -> Unit) : BroadcastReceiver() {

            override fun onReceive(context: Context, intent: Intent) {
                // The type argument only tells the read how to type the result. The object stored
                // under the key must actually be a GameAcceptPush.
                val gamePush = intent.getParcelableExtra<GameAcceptPush>("gamePushExtra")
                callback(gamePush)
            }
        }

    }

    class GameUpdate(callback: (gamePush: GameUpdatePush) -> Unit) : Event() {

        companion object {

            fun intent(gameUpdatePush: GameUpdatePush): Intent {

                val intent = Intent(GameUpdate::class.java.simpleName)
                intent.putExtra("gamePushExtra", gameUpdatePush)
                return intent

            }

        }

        init {
            receiver = Receiver(callback)
        }

        class Receiver(private val callback: (gamePush: GameUpdatePush) -> Unit) : BroadcastReceiver() {

            override fun onReceive(context: Context, intent: Intent) {
                val gamePush = intent.getParcelableExtra<GameUpdatePush>("gamePushExtra")
                callback(gamePush)
            }
        }

    }

    class GameMessage(callback: (String, Int) -> Unit) : Event() {

        companion object {

            /**
             * messageSize is stored as an Int extra, so it must be read back with getIntExtra.
             */
            fun intent(gameId: String, messageSize: Int): Intent {
                val intent = Intent(GameMessage::class.java.simpleName)
                intent.putExtra("gameIdExtra", gameId)
                intent.putExtra("messageSizeExtra", messageSize)
                return intent

            }

        }

        init {
            receiver = Receiver(callback)
        }

        class Receiver(private val callback: (gameId: String, messageSize: Int) -> Unit) : BroadcastReceiver() {

            override fun onReceive(context: Context, intent: Intent) {
                val gameId = intent.getStringExtra("gameIdExtra")
                // If the extra is missing, messageSize comes back as 0, the default given here.
                val messageSize = intent.getIntExtra("messageSizeExtra", 0)
                callback(gameId, messageSize)
            }
        }

    }

    class NewVote(callback: (vote: Vote, gameResourceId: String) -> Unit) : Event() {

        companion object {

            /**
             * The Vote is stored as a Parcelable extra, next to the game id string.
             */
            fun intent(vote: Vote, gameResourceId: String): Intent {
                val intent = Intent(NewVote::class.java.simpleName)
                intent.putExtra("voteExtra", vote)
                intent.putExtra("gameResourceIdExtra", gameResourceId)
                return intent

            }

        }

        init {
            receiver = Receiver(callback)
        }

        class Receiver(private val callback: (vote: Vote,
                                              gameResourceId: String) -> Unit) : BroadcastReceiver() {

            override fun onReceive(context: Context, intent: Intent) {
                val vote = intent.getParcelableExtra<Vote>("voteExtra")
                val gameResourceId = intent.getStringExtra("gameResourceIdExtra")
                callback(vote, gameResourceId)
            }
        }

    }


    class Gps protected constructor() : Event() {

        companion object {

            /**
             * This Intent has only an action and no extras, so a receiver learns only that the
             * event happened.
             */
            fun intent(): Intent {

                return Intent(Gps::class.java.simpleName)

            }

        }

        class Receiver() : BroadcastReceiver() {

            private lateinit var callback: () -> Unit

            override fun onReceive(context: Context, intent: Intent) {
                callback()
            }
        }

    }

    class FirstLocation(callback: (latitude: Double, longitude: Double) -> Unit) : Event() {
        companion object {
            /**
             * The keys "latitude" and "longitude" are plain names. They must stay identical to the
             * keys read in Receiver.onReceive.
             */
            fun intent(latitude: Double, longitude: Double): Intent {
                val intent = Intent(FirstLocation::class.java.simpleName)
                intent.putExtra("latitude", latitude)
                intent.putExtra("longitude", longitude)
                return intent

            }

        }

        init {
            receiver = Receiver(callback)
        }

        class Receiver(private val callback: (latitude: Double,
                                              longitude: Double) -> Unit) : BroadcastReceiver() {

            override fun onReceive(context: Context, intent: Intent) {
                // If either coordinate is missing, it defaults to 0.0, and the callback cannot
                // tell that apart from a real coordinate of 0.0.
                val latitude = intent.getDoubleExtra("latitude", 0.0)
                val longitude = intent.getDoubleExtra("longitude", 0.0)
                callback(latitude, longitude)
            }
        }
    }

}
