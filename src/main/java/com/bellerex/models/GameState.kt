package com.bellerex.models

/**
 * State of a game, with its value on the server.
 */
enum class GameState(val value: String) {
    PENDING_RESPONSE("pending"),
    IN_PROGRESS("in_progress"),
    ENDED("ended");

    companion object {
        /**
         * Throws NoSuchElementException for a value the app does not know.
         */
        @JvmStatic
        fun fromValue(value: String): GameState = values().first { it.value == value }
    }
}
