package com.bellerex.home

import com.bellerex.models.Place
import com.bellerex.models.User

/**
 * One tile of the 6-column grid: a user, a place or a separator.
 */
data class GridTile(val user: User? = null,
                    val displayAsNeighbor: Boolean = false,
                    val place: Place? = null,
                    val separator: Separator? = null) {

    enum class GridTileType { NEARBY_USER, NEIGHBOURHOOD_USER, PLACE, SEPARATOR }

    val gridTileType: GridTileType
        get() = when {
            place != null -> GridTileType.PLACE
            separator != null -> GridTileType.SEPARATOR
            displayAsNeighbor -> GridTileType.NEIGHBOURHOOD_USER
            else -> GridTileType.NEARBY_USER
        }

    // Places and separators fill the row; nearby users take half of it, neighbourhood users a third.
    val columnsSpanSize: Int
        get() = when (gridTileType) {
            GridTileType.PLACE, GridTileType.SEPARATOR -> 6
            GridTileType.NEARBY_USER -> 3
            GridTileType.NEIGHBOURHOOD_USER -> 2
        }
}
