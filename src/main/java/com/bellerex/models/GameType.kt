package com.bellerex.models

/**
 * Kind of game, with its value on the server ([type], sent as gameType).
 */
enum class GameType(val type: String) {
    GIF("gif"),
    MUSIC("music");

    companion object {
        /**
         * Throws NoSuchElementException for a value the app does not know.
         */
        @JvmStatic
        fun fromValue(value: String): GameType = values().first { it.type == value }
    }
}
