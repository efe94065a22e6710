/*
 * A Parcelable, Gson-mapped game resource whose id comes from the JSON key _id. The parcel holds
 * id, url and votes in that order, and createFromParcel reads them back in the same order,
 * rebuilding votes with Vote.CREATOR; a null id or url read from the parcel throws.
 */
package com.bellerex.models

import android.os.Parcel
import android.os.Parcelable
import com.google.gson.annotations.SerializedName

/**
 * A resource (a GIF) of a game and the votes given on it.
 */
data class GameResource(
        @SerializedName("_id") val id: String,
        val url: String,
        val votes: MutableList<Vote>
) : Parcelable {

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeString(id)
        dest.writeString(url)
        dest.writeTypedList(votes)
    }

    override fun describeContents(): Int = 0

    companion object {
        @JvmField
        val CREATOR = object : Parcelable.Creator<GameResource> {
            override fun createFromParcel(source: Parcel): GameResource =
                    GameResource(source.readString()!!, source.readString()!!,
                            source.createTypedArrayList(Vote.CREATOR)!!)

            override fun newArray(size: Int): Array<GameResource?> = arrayOfNulls(size)
        }
    }
}
