/*
 * A game counts as active only when IN_PROGRESS. Partner image, id and name are read from the
 * first room participant, and are null if the list is null.
 */
package com.bellerex.utilities

import com.bellerex.models.Game
import com.bellerex.models.GameState

fun Game.isActive(): Boolean = this.state == GameState.IN_PROGRESS
fun Game.getImageUrl(): String? =
        roomParticipants?.get(0)?.profileImageUrl

fun Game.getPartnerId(): String? = roomParticipants?.get(0)?.webId

fun Game.getPartnerName(): String? = roomParticipants?.get(0)?.firstName
