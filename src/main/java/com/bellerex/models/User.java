/*
 * Holds a user profile in two forms. Gson fills it from server JSON through the no-arg
 * constructor, mapping the server "_id" key to webId. It also travels between Android components
 * as a Parcelable, where the constructor that reads a Parcel must consume values in exactly the
 * order writeToParcel writes them. The profilePictures list and game are transient, so Gson never
 * fills them, but both are carried in the parcel. Equality and hashing use only webId and email.
 */
package com.bellerex.models;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * User data, deserialized with gson and passed around as a Parcelable.
 */
public class User implements Parcelable {
    /**
     * Android calls this to rebuild a User from a parcel through the protected Parcel constructor.
     * newArray returns an array of nulls of the requested size.
     */
    public static final Creator<User> CREATOR = new Creator<User>() {
        @Override
        public User createFromParcel(Parcel in) {
            return new User(in);
        }

        @Override
        public User[] newArray(int size) {
            return new User[size];
        }
    };

    /**
     * This is the local database row id, filled by Gson only from the key "only_for_sqlite". It is
     * not written to the parcel, so a User rebuilt from a parcel has a null _id.
     */
    @SerializedName("only_for_sqlite")
    private Long _id;

    /**
     * The server's "_id" key lands here, and equals and hashCode are built on this value.
     */
    @SerializedName("_id")
    private String webId;
    private String firstName;
    private String lastName;
    private String email;
    private String profileLink;
    /**
     * These two fields hold the current coordinates, while localityLongitude and localityLatitude
     * hold the locality's coordinates. They are parceled as four separate doubles.
     */
    private double longitude; //current longitude
    private double latitude; //current latitude
    private double localityLongitude;
    private double localityLatitude;
    private boolean isPrimeUser;
    private String education;
    private String address;
    private String place;
    private String locality;
    private String locationFromFb;
    private String worksAtEmployer;
    private String worksAtPosition;
    private String worksAtLocation;
    private String facebookId;
    private String facebookName;
    private int age;
    private String gender;
    private String created;
    private boolean firstLogin;

    /**
     * Gson skips this field because it is transient, but the parcel carries it. Its presence
     * switches getImagesSize from the stored count to the list size.
     */
    private transient List<ProfilePicture> profilePictures;

    private String aboutMe;
    private String status;
    /**
     * Interval for updating the user location.
     */
    private int locationUpdateInterval;
    /**
     * Url of the user avatar (profile picture)
     */
    private String profileImageUrl;
    /**
     * This count is returned by getImagesSize only while profilePictures is null.
     */
    private int imagesSize;
    private String editedLocation;
    private String editedHometown;
    private String editedWork;
    private String editedEducation;
    private boolean mapVisible;
    private boolean ageVisible;
    private int mapWinkableRange;
    private boolean invitesFunctional;
    private boolean isBlurred;
    private boolean withinPlayableRange;
    /**
     * This count is not written to the parcel, so a User rebuilt from a parcel starts with 0.
     */
    private int undeliveredNotificationsCount;
    private String phoneNumber;

    /**
     * Game attached to the user, if any.
     */
    private transient Game game;

    /**
     * Gson instantiates User through this constructor and then sets the fields itself.
     */
    public User() {
        //needed for gson deserialization to work
    }

    /**
     * Every value must be read in the same order and with the same type as writeToParcel writes
     * it. Adding or moving a field in one method without the other shifts every later read onto
     * the wrong bytes.
     */
    protected User(Parcel in) {
        firstName = in.readString();
        lastName = in.readString();
        longitude = in.readDouble();
        latitude = in.readDouble();
        localityLongitude = in.readDouble();
        localityLatitude = in.readDouble();
        webId = in.readString();
        email = in.readString();
        profileLink = in.readString();
        worksAtLocation = in.readString();
        worksAtPosition = in.readString();
        worksAtEmployer = in.readString();
        education = in.readString();
        locationFromFb = in.readString();
        address = in.readString();
        place = in.readString();
        locality = in.readString();
        facebookId = in.readString();
        facebookName = in.readString();
        age = in.readInt();
        // Booleans travel as single bytes, and any nonzero byte reads back as true.
        isPrimeUser = in.readByte() != 0;
        gender = in.readString();
        created = in.readString();
        firstLogin = in.readByte() != 0;
        // A list written as null by writeTypedList comes back as null here. That keeps the
        // getImagesSize fallback behaving the same after a parcel round trip.
        profilePictures = in.createTypedArrayList(ProfilePicture.CREATOR);
        aboutMe = in.readString();
        status = in.readString();
        locationUpdateInterval = in.readInt();
        profileImageUrl = in.readString();
        imagesSize = in.readInt();
        editedLocation = in.readString();
        editedHometown = in.readString();
        editedWork = in.readString();
        editedEducation = in.readString();
        mapVisible = in.readByte() != 0;
        ageVisible = in.readByte() != 0;
        mapWinkableRange = in.readInt();
        invitesFunctional = in.readByte() != 0;
        isBlurred = in.readByte() != 0;
        withinPlayableRange = in.readByte() != 0;
        phoneNumber = in.readString();
        // Game's class loader is passed so the Game parcelable can be found. A null game written
        // on the other side reads back as null.
        game = in.readParcelable(Game.class.getClassLoader());
    }

    /**
     * The write order here is the contract that the Parcel constructor reads back. The fields _id
     * and undeliveredNotificationsCount are not part of that contract.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(firstName);
        dest.writeString(lastName);
        dest.writeDouble(longitude);
        dest.writeDouble(latitude);
        dest.writeDouble(localityLongitude);
        dest.writeDouble(localityLatitude);
        dest.writeString(webId);
        dest.writeString(email);
        dest.writeString(profileLink);
        dest.writeString(worksAtLocation);
        dest.writeString(worksAtPosition);
        dest.writeString(worksAtEmployer);
        dest.writeString(education);
        dest.writeString(locationFromFb);
        dest.writeString(address);
        dest.writeString(place);
        dest.writeString(locality);
        dest.writeString(facebookId);
        dest.writeString(facebookName);
        dest.writeInt(age);
        dest.writeByte((byte) (isPrimeUser ? 1 : 0));
        dest.writeString(gender);
        dest.writeString(created);
        dest.writeByte((byte) (firstLogin ? 1 : 0));
        dest.writeTypedList(profilePictures);
        dest.writeString(aboutMe);
        dest.writeString(status);
        dest.writeInt(locationUpdateInterval);
        dest.writeString(profileImageUrl);
        dest.writeInt(imagesSize);
        dest.writeString(editedLocation);
        dest.writeString(editedHometown);
        dest.writeString(editedWork);
        dest.writeString(editedEducation);
        dest.writeByte((byte) (mapVisible ? 1 : 0));
        dest.writeByte((byte) (ageVisible ? 1 : 0));
        dest.writeInt(mapWinkableRange);
        dest.writeByte((byte) (invitesFunctional ? 1 : 0));
        dest.writeByte((byte) (isBlurred ? 1 : 0));
        dest.writeByte((byte) (withinPlayableRange ? 1 : 0));
        dest.writeString(phoneNumber);
        // The incoming flags are forwarded so the Game is written under the same parcel flags as
        // this User.
        dest.writeParcelable(game, flags);
    }

    @Override
    public int describeContents() {
        // Returning 0 reports that the parcel holds no file descriptors.
        return 0;
    }

    public boolean isBlurred() {
        return isBlurred;
    }

    public void setBlurred(boolean blurred) {
        isBlurred = blurred;
    }

    public void setMapWinkableRange(int mapWinkableRange) {
        this.mapWinkableRange = mapWinkableRange;
    }

    public boolean isInvitesFunctional() {
        return invitesFunctional;
    }

    public void setInvitesFunctional(boolean invitesFunctional) {
        this.invitesFunctional = invitesFunctional;
    }

    public boolean isAgeVisible() {
        return ageVisible;
    }

    public void setAgeVisible(boolean ageVisible) {
        this.ageVisible = ageVisible;
    }

    public boolean isMapVisible() {
        return mapVisible;
    }

    public void setMapVisible(boolean mapVisible) {
        this.mapVisible = mapVisible;
    }

    public String getEditedLocation() {
        return editedLocation;
    }

    public void setEditedLocation(String editedLocation) {
        this.editedLocation = editedLocation;
    }

    public String getEditedWork() {
        return editedWork;
    }

    public void setEditedWork(String editedWork) {
        this.editedWork = editedWork;
    }

    public String getEditedEducation() {
        return editedEducation;
    }

    public void setEditedEducation(String editedEducation) {
        this.editedEducation = editedEducation;
    }

    public String getAboutMe() {
        return aboutMe;
    }

    public void setAboutMe(String aboutMe) {
        this.aboutMe = aboutMe;
    }

    /**
     * Counts the current profilePictures list, or gives the stored imagesSize field while no list
     * was set.
     */
    public int getImagesSize() {
        // For example, a list of 3 pictures gives 3 even if imagesSize is 5. An empty list gives
        // 0, and only a null list falls back to imagesSize.
        return profilePictures != null ? profilePictures.size() : imagesSize;
    }

    /**
     * Url of the user avatar (profile picture)
     */
    public String getProfileImageUrl() {
        return profileImageUrl;
    }

    public void setProfileImageUrl(String profileImageUrl) {
        this.profileImageUrl = profileImageUrl;
    }

    /**
     *
     * @return ordered list of image urls
     */
    public List<String> getImageUrls() {
        // The result is always a new list, and it is empty when no pictures were set.
        List<String> imageUrls = new ArrayList<>();

        if (profilePictures != null) {
            // Collections.sort reorders the stored list itself, using ProfilePicture's natural
            // ordering. After this call, getProfilePictures also returns the pictures in sorted
            // order.
            Collections.sort(profilePictures);

            for(ProfilePicture pp: profilePictures) {
                imageUrls.add(pp.getImageUrl());
            }
        }
        return imageUrls;
    }

    /**
     * The list reference is kept as given, so later sorting in getImageUrls also reorders the
     * caller's list.
     */
    public void setProfilePictures(List<ProfilePicture> profilePictures) {
        this.profilePictures = profilePictures;
    }

    public List<ProfilePicture> getProfilePictures() {
        return profilePictures;
    }

    public int getLocationUpdateInterval() {
        return locationUpdateInterval;
    }

    public void setLocationUpdateInterval(int locationUpdateInterval) {
        this.locationUpdateInterval = locationUpdateInterval;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public String getFacebookId() {
        return facebookId;
    }

    public void setFacebookId(String facebookId) {
        this.facebookId = facebookId;
    }

    public void setFacebookName(String facebookName) {
        this.facebookName = facebookName;
    }

    public boolean isFirstLogin() {
        return firstLogin;
    }

    public void setFirstLogin(boolean firstLogin) {
        this.firstLogin = firstLogin;
    }

    public String getCreated() {
        return created;
    }

    public void setCreated(String created) {
        this.created = created;
    }

    public String getGender() {
        return gender;
    }

    public void setGender(String gender) {
        this.gender = gender;
    }

    public int getAge() {
        return age;
    }

    public void setAge(int age) {
        this.age = age;
    }

    public String getWorksAtPosition() {
        return worksAtPosition;
    }

    public void setWorksAtPosition(String worksAtPosition) {
        this.worksAtPosition = worksAtPosition;
    }

    public String getWorksAtEmployer() {
        return worksAtEmployer;
    }

    public void setWorksAtEmployer(String worksAtEmployer) {
        this.worksAtEmployer = worksAtEmployer;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public void setProfileLink(String profileLink) {
        this.profileLink = profileLink;
    }

    public String getFirstName() {
        return firstName;
    }

    public void setFirstName(String firstName) {
        this.firstName = firstName;
    }

    public String getLastName() {
        return lastName;
    }

    public void setLastName(String lastName) {
        this.lastName = lastName;
    }

    public String getEmail() {
        return email;
    }

    public String getProfileLink() {
        return profileLink;
    }

    public double getLongitude() {
        return longitude;
    }

    public void setLongitude(double longitude) {
        this.longitude = longitude;
    }

    public double getLatitude() {
        return latitude;
    }

    public void setLatitude(double latitude) {
        this.latitude = latitude;
    }

    public double getLocalityLongitude() {
        return localityLongitude;
    }

    public void setLocalityLongitude(double localityLongitude) {
        this.localityLongitude = localityLongitude;
    }

    public double getLocalityLatitude() {
        return localityLatitude;
    }

    public void setLocalityLatitude(double localityLatitude) {
        this.localityLatitude = localityLatitude;
    }

    public String getWebId() {
        return webId;
    }

    /**
     * This stays null until the local row id is assigned, either by set_id or by Gson from the
     * "only_for_sqlite" key.
     */
    public Long get_id() {
        return _id;
    }

    public void set_id(Long _id) {
        this._id = _id;
    }

    public void setWebId(String webId) {
        this.webId = webId;
    }

    public boolean isPrimeUser() {
        return isPrimeUser;
    }

    public void setPrimeUser(boolean isPrimeUser) {
            this.isPrimeUser = isPrimeUser;
    }

    public String getEducation() {
        return education;
    }

    public void setEducation(String education) {
        this.education = education;
    }

    public String getLocationFromFb() {
        return locationFromFb;
    }

    public void setLocationFromFb(String locationFromFb) {
        this.locationFromFb = locationFromFb;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public void setPlace(String place) {
        this.place = place;
    }

    public String getLocality() {
        return locality;
    }

    public void setLocality(String locality) {
        this.locality = locality;
    }

    public int getUndeliveredNotificationsCount() {
        return undeliveredNotificationsCount;
    }

    public void setUndeliveredNotificationsCount(int undeliveredNotificationsCount) {
        this.undeliveredNotificationsCount = undeliveredNotificationsCount;
    }

    public boolean isWithinPlayableRange() {
        return withinPlayableRange;
    }

    public void setWithinPlayableRange(boolean withinPlayableRange) {
        this.withinPlayableRange = withinPlayableRange;
    }

    public String getPhoneNumber() {
        return phoneNumber;
    }

    public void setPhoneNumber(String phoneNumber) {
        this.phoneNumber = phoneNumber;
    }

    public Game getGame() {
        return game;
    }

    public void setGame(Game game) {
        this.game = game;
    }

    /**
     * Two users are equal when their webIds match and their emails match. A null email equals only
     * another null email, and every other field is ignored.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        final User user = (User) o;

        if (!webId.equals(user.webId)) return false;
        return email != null ? email.equals(user.email) : user.email == null;

    }

    @Override
    public int hashCode() {
        // The hash combines webId and email as 31 * webId.hashCode() + email hash, with 0 used for
        // a null email. This uses the same two fields as equals, so equal users always hash alike.
        int result = webId.hashCode();
        result = 31 * result + (email != null ? email.hashCode() : 0);
        return result;
    }
}
