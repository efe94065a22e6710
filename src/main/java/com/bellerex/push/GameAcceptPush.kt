/*
 * Carries the data of an "accepted game" push. Push's builder fills it from the push data map,
 * with gameDuration parsed from a string. The fields are parcelled in declaration order, so the
 * push can be passed on in an Intent.
 */
package com.bellerex.push

import android.os.Parcel
import android.os.Parcelable

/**
 * The invited user accepted the logged user's game.
 *
 * @property gameDuration in ms
 */
class GameAcceptPush(
        val userName: String,
        val imageUrl: String,
        val gameDuration: Long,
        val gameId: String
) : Push(), Parcelable {

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeString(userName)
        dest.writeString(imageUrl)
        dest.writeLong(gameDuration)
        dest.writeString(gameId)
    }

    override fun describeContents(): Int = 0

    companion object {
        @JvmField
        val CREATOR = object : Parcelable.Creator<GameAcceptPush> {
            // Reads in the same order as writeToParcel. Each !! throws if a string came back null.
            override fun createFromParcel(source: Parcel): GameAcceptPush =
                    GameAcceptPush(source.readString()!!, source.readString()!!, source.readLong(),
                            source.readString()!!)

            override fun newArray(size: Int): Array<GameAcceptPush?> = arrayOfNulls(size)
        }
    }
}
