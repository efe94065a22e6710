/*
 * A Parcelable game record that can be passed between Android components. writeToParcel writes the
 * fields in constructor order and CREATOR.createFromParcel reads them back in that same order, so
 * both lists must change together; the two enums travel as their names and come back through
 * valueOf.
 */
package com.bellerex.models

import android.os.Parcel
import android.os.Parcelable

/**
 * A game between the logged user and a partner. Built by [GameFactory].
 *
 * @property started ISO UTC start time, null while the game is pending
 * @property duration in ms
 * @property roomParticipants the partner comes first
 */
class Game(
        val type: GameType,
        val state: GameState,
        val webId: String,
        var started: String?,
        var unreadMessages: Int,
        val duration: Long,
        val initiatorId: String,
        val gameResources: List<GameResource>,
        val result: Result?,
        val place: String?,
        val roomName: String?,
        val roomParticipants: List<User>?
) : Parcelable {

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeString(type.name)
        dest.writeString(state.name)
        dest.writeString(webId)
        dest.writeString(started)
        dest.writeInt(unreadMessages)
        dest.writeLong(duration)
        dest.writeString(initiatorId)
        dest.writeTypedList(gameResources)
        dest.writeParcelable(result, flags)
        dest.writeString(place)
        dest.writeString(roomName)
        dest.writeTypedList(roomParticipants)
    }

    override fun describeContents(): Int = 0

    companion object {
        @JvmField
        val CREATOR = object : Parcelable.Creator<Game> {
            // Fields that cannot be null are read with !!, so a parcel holding null for the type,
            // state, webId, initiatorId or resource list throws instead of building a Game; result
            // is read with Result's class loader.
            override fun createFromParcel(source: Parcel): Game = Game(
                    GameType.valueOf(source.readString()!!),
                    GameState.valueOf(source.readString()!!),
                    source.readString()!!,
                    source.readString(),
                    source.readInt(),
                    source.readLong(),
                    source.readString()!!,
                    source.createTypedArrayList(GameResource.CREATOR)!!,
                    source.readParcelable(Result::class.java.classLoader),
                    source.readString(),
                    source.readString(),
                    source.createTypedArrayList(User.CREATOR))

            // Backs Parcelable array reads; every slot starts as null.
            override fun newArray(size: Int): Array<Game?> = arrayOfNulls(size)
        }
    }
}
