/*
 * Holds one picture of a user's profile, read from server JSON by Gson (the JSON key
 * "imageFilename" fills filename) and passed between Android components as a Parcelable. The
 * Parcel constructor reads the four fields in the same order that writeToParcel writes them:
 * imageUrl, ordering, type, filename. compareTo orders pictures by ordering alone, so sorting a
 * list puts ordering 0 first.
 */
package com.bellerex.models;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

/**
 * One picture of a user's profile. Pictures sort by ordering, 0 first (the profile picture).
 */
public class ProfilePicture implements Parcelable, Comparable<ProfilePicture> {

    /**
     * Android looks up this static field to rebuild instances from a Parcel; it hands each Parcel
     * to the protected constructor.
     */
    public static final Creator<ProfilePicture> CREATOR = new Creator<ProfilePicture>() {
        @Override
        public ProfilePicture createFromParcel(Parcel in) {
            return new ProfilePicture(in);
        }

        @Override
        public ProfilePicture[] newArray(int size) {
            return new ProfilePicture[size];
        }
    };

    private String imageUrl;
    private int ordering;
    /**
     * Where the picture comes from, e.g. "facebook-profile-picture".
     */
    private String type;
    /**
     * The server's file name, null for pictures it does not store.
     */
    @SerializedName("imageFilename")
    private String filename;

    /**
     * Gson uses a no-argument constructor when one exists and then fills the fields.
     */
    public ProfilePicture() {
    }

    /**
     * Must read in exactly the write order: swapping two reads silently puts one string field's
     * value into another.
     */
    protected ProfilePicture(Parcel in) {
        imageUrl = in.readString();
        ordering = in.readInt();
        type = in.readString();
        filename = in.readString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(imageUrl);
        dest.writeInt(ordering);
        dest.writeString(type);
        dest.writeString(filename);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Integer.compare gives -1, 0 or 1 without the overflow that subtraction could cause. For
     * example, orderings 0 and 1 give -1, so ordering 0 sorts first. Pictures with equal ordering
     * compare as 0, although equals is not overridden.
     */
    @Override
    public int compareTo(ProfilePicture other) {
        return Integer.compare(ordering, other.ordering);
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public void setImageUrl(String imageUrl) {
        this.imageUrl = imageUrl;
    }

    public int getOrdering() {
        return ordering;
    }

    public void setOrdering(int ordering) {
        this.ordering = ordering;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getFilename() {
        return filename;
    }

    public void setFilename(String filename) {
        this.filename = filename;
    }
}
