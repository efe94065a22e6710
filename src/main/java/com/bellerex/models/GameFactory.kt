/*
 * Passes its twelve arguments unchanged, in the same order, to the Game constructor; the gifs
 * argument becomes the game's gameResources.
 */
package com.bellerex.models

/**
 * Builds games; GameDeserializer calls it as GameFactory.INSTANCE.createGame(...).
 */
object GameFactory {

    fun createGame(type: GameType, state: GameState, webId: String, started: String?, unreadMessages: Int,
                   duration: Long, initiatorId: String, gifs: List<GameResource>, result: Result?,
                   place: String?, roomName: String?, roomParticipants: List<User>?): Game =
            Game(type, state, webId, started, unreadMessages, duration, initiatorId, gifs, result, place,
                    roomName, roomParticipants)
}
