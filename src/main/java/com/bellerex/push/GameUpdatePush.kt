/*
 * Carries a partner's game result push: who ended the game, the Result, and the contact details
 * they chose to share. Push's builder reads the result from a JSON string with Gson. Here it is
 * parcelled, with the Result nested inside.
 */
package com.bellerex.push

import android.os.Parcel
import android.os.Parcelable
import com.bellerex.models.Result

/**
 * The partner ended a game with a result. The phone number and profile link are there when the
 * partner shares them.
 */
class GameUpdatePush(
        val gameInitiatorId: String,
        val userName: String,
        val result: Result,
        val imageUrl: String,
        val userPhoneNumber: String?,
        val userFacebookProfileLink: String?
) : Push(), Parcelable {

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeString(gameInitiatorId)
        dest.writeString(userName)
        // Writes the Result with its class name, so the reader can rebuild it through Result's
        // CREATOR.
        dest.writeParcelable(result, flags)
        dest.writeString(imageUrl)
        // These last two may be null and are written as such.
        dest.writeString(userPhoneNumber)
        dest.writeString(userFacebookProfileLink)
    }

    override fun describeContents(): Int = 0

    companion object {
        @JvmField
        val CREATOR = object : Parcelable.Creator<GameUpdatePush> {
            // The first four values go through !! because they are required. The phone number and
            // profile link stay nullable, so a push without them still rebuilds.
            override fun createFromParcel(source: Parcel): GameUpdatePush =
                    GameUpdatePush(source.readString()!!, source.readString()!!,
                            source.readParcelable(Result::class.java.classLoader)!!, source.readString()!!,
                            source.readString(), source.readString())

            override fun newArray(size: Int): Array<GameUpdatePush?> = arrayOfNulls(size)
        }
    }
}
