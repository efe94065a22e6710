package com.bellerex.models

import android.os.Parcel
import android.os.Parcelable

/**
 * A user's vote on a game resource. Votes are equal when they come from the same user, so a new
 * vote of that user replaces the old one in a list.
 */
class Vote(val userId: String, val type: Type) : Parcelable {

    /**
     * The vote kinds, each with its value on the server.
     */
    enum class Type(private val serverValue: String) {
        EXTRA_POSITIVE("extra_positive"),
        POSITIVE("positive"),
        NEUTRAL("neutral"),
        NEGATIVE("negative");

        fun getServerValue(): String = serverValue

        companion object {
            /**
             * Throws NoSuchElementException for a value the app does not know.
             */
            @JvmStatic
            fun fromServerValue(value: String): Type = values().first { it.serverValue == value }
        }
    }

    override fun equals(other: Any?): Boolean = other is Vote && other.userId == userId

    override fun hashCode(): Int = userId.hashCode()

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeString(userId)
        dest.writeString(type.name)
    }

    override fun describeContents(): Int = 0

    companion object {
        @JvmField
        val CREATOR = object : Parcelable.Creator<Vote> {
            override fun createFromParcel(source: Parcel): Vote =
                    Vote(source.readString()!!, Type.valueOf(source.readString()!!))

            override fun newArray(size: Int): Array<Vote?> = arrayOfNulls(size)
        }
    }
}
