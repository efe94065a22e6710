// The local stand-in of the app's server (its socket.io chat): the game rooms of the chat over
// netty-socketio (Engine.IO 3, what the app's socket.io-client 1.0 speaks). The user comes from the
// `token` query of the handshake; messages are kept in ServerState and relayed to the game's room.
package com.bellerex.server

import com.bellerex.models.GameState
import com.bellerex.push.Push
import com.corundumstudio.socketio.Configuration
import com.corundumstudio.socketio.SocketIOClient
import com.corundumstudio.socketio.SocketIOServer
import io.netty.bootstrap.ServerBootstrap
import io.netty.channel.EventLoopGroup
import java.util.concurrent.TimeUnit

class ChatSocket(port: Int, private val owner: LocalServer) {
    private val state get() = owner.state
    private var eventLoops = emptyList<EventLoopGroup>()
    private val server = object : SocketIOServer(Configuration().apply {
        hostname = "127.0.0.1"
        setPort(port)
        socketConfig.isReuseAddress = true
        setAuthorizationListener { synchronized(owner.lock) { state.userByToken(it.getSingleUrlParam("token")) != null } }
    }) {
        // the event loops the server runs on, so that stop() can end them at once
        override fun applyConnectionOptions(bootstrap: ServerBootstrap) {
            super.applyConnectionOptions(bootstrap)
            eventLoops = listOf(bootstrap.config().group(), bootstrap.config().childGroup())
        }
    }

    private fun userId(client: SocketIOClient): String? = synchronized(owner.lock) { state.userByToken(client.handshakeData.getSingleUrlParam("token"))?.id }

    /** The game room a payload names, joined on first sight if the client's user plays that game. */
    private fun room(client: SocketIOClient, data: Map<*, *>?): Game? {
        val roomName = data?.get("roomName") as? String ?: return null
        val me = userId(client) ?: return null
        val game = state.games.values.firstOrNull { it.roomName == roomName && it.has(me) } ?: return null
        if (roomName !in client.allRooms) client.joinRoom(roomName)
        return state.refresh(game)
    }

    private fun on(event: String, handler: (SocketIOClient, String, Game) -> Unit) {
        server.addEventListener(event, Map::class.java) { client, data, _ ->
            synchronized(owner.lock) {
                val me = userId(client) ?: return@synchronized
                room(client, data)?.let { handler(client, me, it) }
            }
        }
    }

    init {
        on("join room") { _, _, _ -> }
        on("leave room") { client, _, game -> client.leaveRoom(game.roomName) }
        for (event in listOf("typing", "stop typing")) {
            on(event) { client, me, game -> server.getRoomOperations(game.roomName).sendEvent(event, client, mapOf("userID" to me)) }
        }
        on("read messages") { client, me, game ->
            state.messages.filter { it.roomName == game.roomName && it.userId != me }.forEach { it.read = true }
            game.unread[me] = 0
            server.getRoomOperations(game.roomName).sendEvent("read messages", client, mapOf("userID" to me))
        }
        server.addEventListener("new message", Map::class.java) { client, data, _ ->
            synchronized(owner.lock) { newMessage(client, data) }
        }
    }

    private fun newMessage(client: SocketIOClient, data: Map<*, *>) {
        val me = userId(client) ?: return
        val game = room(client, data) ?: return
        val text = data["message"] as? String ?: return
        val messageId = data["messageID"] as? String ?: return
        val s = state
        client.sendEvent("message received on server", mapOf("messageID" to messageId))
        // a resend can carry the same message and ID again: keep and relay it once
        if (s.messages.none { it.id == messageId && it.roomName == game.roomName }) {
            val message = Message(messageId, game.roomName!!, me, text, s.now())
            s.messages += message
            game.updated = message.time
            val room = server.getRoomOperations(game.roomName)
            room.sendEvent("new message", client, mapOf("message" to text, "messageID" to messageId, "userID" to me))
            val partner = s.users[game.other(me)] ?: return
            if (room.clients.any { it !== client && userId(it) == partner.id }) {
                message.delivered = true
                client.sendEvent("message delivered", mapOf("messageID" to messageId))
            } else if (game.state == GameState.IN_PROGRESS) {
                game.unread[partner.id] = (game.unread[partner.id] ?: 0) + 1
                val sender = s.users[me]!!
                s.push(partner, sender, Push.GAME_MESSAGE, "${sender.account.firstName}: $text", mapOf("message" to text),
                        mapOf("gameId" to game.id, "gameRoomName" to game.roomName, "userId" to me, "imageUrl" to s.imageOf(sender)))
            }
        }
    }

    fun start() = server.start()
    /** SocketIOServer.stop() alone waits out netty's quiet period of 2 s for each of its two event loops. */
    fun stop() {
        eventLoops.map { it.shutdownGracefully(0, 5, TimeUnit.SECONDS) }.forEach { it.syncUninterruptibly() }
        server.stop()
    }
}
