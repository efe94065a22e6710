package com.bellerex.push

/**
 * A chat message of a game room, sent while the receiver was not in the room. Its text comes
 * with the notification.
 */
class GameMessagePush(
        val gameRoomName: String,
        val userId: String,
        val gameId: String,
        val imageUrl: String
) : Push()
