/*
 * Models a game outcome and its optional meeting place as Parcelables so they can travel in
 * Intents and Bundles. Each boolean is written as one byte, 1 for true, and any non-zero byte
 * reads back as true. The nested Where is written with writeParcelable, which also stores its
 * class name, so a null where survives the round trip.
 */
package com.bellerex.models

import android.os.Parcel
import android.os.Parcelable

/**
 * Outcome of a game, sent by the invited player: whether they want to meet, which contacts they
 * share, and where and when to meet.
 */
data class Result(val won: Boolean, val phone: Boolean, val facebook: Boolean, val where: Where?) : Parcelable {

    data class Where(val time: String, val name: String) : Parcelable {

        override fun writeToParcel(dest: Parcel, flags: Int) {
            dest.writeString(time)
            dest.writeString(name)
        }

        override fun describeContents(): Int = 0

        companion object {
            @JvmField
            val CREATOR = object : Parcelable.Creator<Where> {
                // The constructor takes non-null strings, so it never writes a null here. A null
                // read from a Parcel therefore means the data was not written by this class, and
                // !! throws.
                override fun createFromParcel(source: Parcel): Where =
                        Where(source.readString()!!, source.readString()!!)

                override fun newArray(size: Int): Array<Where?> = arrayOfNulls(size)
            }
        }
    }

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeByte(if (won) 1 else 0)
        dest.writeByte(if (phone) 1 else 0)
        dest.writeByte(if (facebook) 1 else 0)
        // readParcelable needs Where's class loader to find the class from the name stored here.
        dest.writeParcelable(where, flags)
    }

    override fun describeContents(): Int = 0

    companion object {
        @JvmField
        val CREATOR = object : Parcelable.Creator<Result> {
            // The three bytes are read back in the same order as won, phone and facebook.
            override fun createFromParcel(source: Parcel): Result =
                    Result(source.readByte() != 0.toByte(), source.readByte() != 0.toByte(),
                            source.readByte() != 0.toByte(), source.readParcelable(Where::class.java.classLoader))

            override fun newArray(size: Int): Array<Result?> = arrayOfNulls(size)
        }
    }
}
