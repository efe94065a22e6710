package com.bellerex.push

import com.google.gson.Gson
import com.bellerex.models.Result

/**
 * A push notification of the game server. The notification's type picks the kind; the other
 * values come from the push data.
 */
sealed class Push {

    companion object {
        const val GAME_INVITE = "game-invite"
        const val GAME_ACCEPT = "game-accept"
        const val GAME_UPDATE = "game-update"
        const val GAME_MESSAGE = "game-message"
        const val GAME_VOTE = "game-vote"

        /**
         * Builds the push of this type from the push data, or returns null for another type.
         * Nested objects in the data are JSON strings, read with [gson].
         */
        operator fun invoke(type: String?, data: Map<String, String>, gson: Gson): Push? =
                when (type) {
                    GAME_INVITE -> GameInvitePush()
                    GAME_ACCEPT -> GameAcceptPush(data.getValue("userName"), data.getValue("imageUrl"),
                            data.getValue("gameDuration").toLong(), data.getValue("gameId"))
                    GAME_UPDATE -> GameUpdatePush(data.getValue("gameInitiatorId"), data.getValue("userName"),
                            gson.fromJson(data.getValue("result"), Result::class.java), data.getValue("imageUrl"),
                            data["userPhoneNumber"], data["userFacebookProfileLink"])
                    GAME_MESSAGE -> GameMessagePush(data.getValue("gameRoomName"), data.getValue("userId"),
                            data.getValue("gameId"), data.getValue("imageUrl"))
                    GAME_VOTE -> GameVotePush(data.getValue("vote"), data.getValue("gameResourceId"))
                    else -> null
                }
    }
}
