/*
 * Parcelable place model read by Gson (id from _id) and set through setters, holding up to four
 * image URLs in fixed slots. Equality and hashing both rest on webId and name. writeToParcel and
 * the Parcel constructor must handle the fields in the same order.
 */
package com.bellerex.models;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

public class Place implements Parcelable {

    @SerializedName("_id")
    private String webId;
    private String address;
    private String name;
    private String type;
    private String profileImageUrl;
    private String secondImageUrl;
    private String thirdImageUrl;
    private String fourthImageUrl;
    private int likes;
    private boolean isUserCheckedIn;
    private boolean isFavorite;

    /**
     * No-argument constructor for Gson and for callers that fill the place through setters.
     */
    public Place() {

    }

    public boolean isFavorite() {
        return isFavorite;
    }

    public void setFavorite(boolean favorite) {
        isFavorite = favorite;
    }

    public boolean isUserCheckedIn() {
        return isUserCheckedIn;
    }

    public void setUserCheckedIn(boolean userCheckedIn) {
        isUserCheckedIn = userCheckedIn;
    }

    public String getWebId() {
        return webId;
    }

    public void setWebId(String webId) {
        this.webId = webId;
    }

    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setType(String type) {
        this.type = type;
    }

    public int getLikes() {
        return likes;
    }

    public void setLikes(int likes) {
        this.likes = likes;
    }

    public String getProfileImageUrl() {
        return profileImageUrl;
    }

    public void setProfileImageUrl(String profileImageUrl) {
        this.profileImageUrl = profileImageUrl;
    }

    public void setSecondImageUrl(String secondImageUrl) {
        this.secondImageUrl = secondImageUrl;
    }

    public void setThirdImageUrl(String thirdImageUrl) {
        this.thirdImageUrl = thirdImageUrl;
    }

    public void setFourthImageUrl(String fourthImageUrl) {
        this.fourthImageUrl = fourthImageUrl;
    }

    /**
     * ordering picks slot 0 to 3 and overwrites what is there; null URLs and other orderings are
     * ignored, e.g. (url, 4) changes nothing.
     */
    public void setImageUrlwithOrdering(String imageUrl, int ordering) {
        if (imageUrl != null) {
            if (ordering == 0) {
                setProfileImageUrl(imageUrl);
            } else if (ordering == 1) {
                setSecondImageUrl(imageUrl);
            } else if (ordering == 2) {
                setThirdImageUrl(imageUrl);
            } else if (ordering == 3) {
                setFourthImageUrl(imageUrl);
            }
        }
    }

    /**
     * Returns a new list of the non-null slots in slot order, so positions shift, e.g. with only
     * slots 0 and 2 set the list has two elements and the third image sits at index 1.
     */
    public List<String> getImageUrls() {
        List<String> imageUrls = new ArrayList<>();
        if (profileImageUrl != null) {
            imageUrls.add(profileImageUrl);
        }
        if (secondImageUrl != null) {
            imageUrls.add(secondImageUrl);
        }
        if (thirdImageUrl != null) {
            imageUrls.add(thirdImageUrl);
        }
        if (fourthImageUrl != null) {
            imageUrls.add(fourthImageUrl);
        }
        return imageUrls;
    }

    @Override
    public boolean equals(Object o) {
        if (o instanceof  Place) {
            Place place = (Place) o;
            // Both the name and the webId of the other place must be non-null, and both must match
            // this place's values for equals to return true.
            if (place.getName() != null && place.getWebId() != null && place.getWebId().equals(this.getWebId()) && place.getName().equals(this.getName())) {
                return true;
            }
        }
        return false;
    }

    @Override
    public int hashCode() {
        // Mixes the same two fields that equals compares, with null counting as 0, so equal places
        // hash alike.
        int result = 17;
        result = 31 * result + (this.getWebId() != null ? this.getWebId().hashCode() : 0);
        result = 31 * result + (this.getName() != null ? this.getName().hashCode() : 0);
        return result;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The write order is webId, name, address, type, the four image URLs, likes, then the two
        // flags; Place(Parcel) reads in exactly this order.
        dest.writeString(this.webId);
        dest.writeString(this.name);
        dest.writeString(this.address);
        dest.writeString(this.type);
        dest.writeString(this.profileImageUrl);
        dest.writeString(this.secondImageUrl);
        dest.writeString(this.thirdImageUrl);
        dest.writeString(this.fourthImageUrl);
        dest.writeInt(this.likes);
        // Booleans go out as bytes 1 or 0 and are read back as true for any nonzero byte.
        dest.writeByte((byte)(this.isUserCheckedIn ? 1 : 0));
        dest.writeByte((byte)(this.isFavorite ? 1 : 0));
    }

    /**
     * Android's Parcel machinery uses this to rebuild places through the Parcel constructor.
     */
    public static final Parcelable.Creator<Place> CREATOR = new Parcelable.Creator<Place>() {
        @Override
        public Place createFromParcel(Parcel in) {
            return new Place(in);
        }

        @Override
        public Place[] newArray(int size) {
            return new Place[size];
        }
    };

    /**
     * Must read in the same order that writeToParcel writes; changing one without the other shifts
     * every later field.
     */
    public Place(Parcel in) {
        this.webId = in.readString();
        this.name = in.readString();
        this.address = in.readString();
        this.type = in.readString();
        this.profileImageUrl = in.readString();
        this.secondImageUrl = in.readString();
        this.thirdImageUrl = in.readString();
        this.fourthImageUrl = in.readString();
        this.likes = in.readInt();
        this.isUserCheckedIn = in.readByte() != 0;
        this.isFavorite = in.readByte() != 0;
    }
}
