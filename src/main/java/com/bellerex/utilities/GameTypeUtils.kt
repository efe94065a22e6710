/*
 * Maps a GameType to a new Palette of three colour Ints. GIF and MUSIC have their own branches,
 * and every other type uses the else branch.
 */
package com.bellerex.utilities

import com.bellerex.models.GameType
import com.bellerex.models.Palette

/**
 * Get colors for game type
 * @return [Palette]
 */
fun GameType.getPalette(): Palette =
        when (this) {
            GameType.GIF -> Palette(
                    0,
                    0,
                    0
            )
            GameType.MUSIC -> Palette(
                    0,
                    0,
                    0
            )
            else -> Palette(
                    0,
                    0,
                    0
            )
        }
