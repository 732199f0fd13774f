/*
 * Holds the profile of a signed-in user: the authentication network it came from, plus string
 * fields for identity, name parts, birth date, location, gender and avatar URL. Construction
 * starts every string at empty, so a freshly built user's getters return empty strings rather than
 * null, and setters fill the fields afterwards. The object travels through a Parcel, and its write
 * and read methods must keep the same field order. It can also be flattened into a Bundle of
 * selected fields. Equality and hashing depend only on the user id.
 */
package ru.pelraro.mrgservice;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import ru.pelraro.mrgservice.authentication.MRGSAuthenticationNetwork;

/**
 * Profile of an authorized user
 */
@SuppressWarnings({"WeakerAccess", "unused"})
public class MRGSUser implements Parcelable {

    // Network the user authenticated through. It is written to the Parcel by enum name and
    // restored with valueOf, so renaming an enum constant makes previously written parcels throw
    // on read.
    @NonNull
    private MRGSAuthenticationNetwork socialId;

    @NonNull
    private String mUserId;
    @NonNull
    private String mNick;
    @NonNull
    private String mFullName;
    @NonNull
    private String mFirstName;
    @NonNull
    private String mLastName;
    @NonNull
    private String mMiddleName;
    @NonNull
    private String mBirthDate = "";
    @NonNull
    private String mLocation;
    @NonNull
    private String mGender;
    @NonNull
    private String mAvatarUrl = "";

    // Sets every name, identity and preference string to empty, matching the inline defaults of
    // birth date and avatar URL, so displayName returns "No Name" until setName supplies
    // something.
    public MRGSUser(@NonNull MRGSAuthenticationNetwork socialId) {

        // Main params
        this.socialId = socialId;

        // Preferences
        this.mGender = "";
        this.mLocation = "";

        this.mMiddleName = "";
        this.mLastName = "";
        this.mFirstName = "";
        this.mFullName = "";
        this.mNick = "";

        // Identity
        this.mUserId = "";
    }

    // Reads fields in exactly the order writeToParcel writes them: nine strings, then the network
    // name, then the avatar URL; reordering either side shifts every later field. The inspections
    // are silenced because readString is declared nullable while the fields are marked NonNull.
    protected MRGSUser(Parcel in) {
        //noinspection ConstantConditions
        mUserId = in.readString();
        //noinspection ConstantConditions
        mNick = in.readString();
        //noinspection ConstantConditions
        mFullName = in.readString();
        //noinspection ConstantConditions
        mFirstName = in.readString();
        //noinspection ConstantConditions
        mLastName = in.readString();
        //noinspection ConstantConditions
        mMiddleName = in.readString();
        //noinspection ConstantConditions
        mBirthDate = in.readString();
        //noinspection ConstantConditions
        mLocation = in.readString();
        //noinspection ConstantConditions
        mGender = in.readString();
        socialId = MRGSAuthenticationNetwork.valueOf(in.readString());
        mAvatarUrl = in.readString();
    }

    // Parcelable factory, also passed to MRGSParcelableUtil.unmarshall by UserStorage to rebuild
    // saved users.
    public static final Creator<MRGSUser> CREATOR = new Creator<MRGSUser>() {
        @Override
        public MRGSUser createFromParcel(Parcel in) {
            return new MRGSUser(in);
        }

        @Override
        public MRGSUser[] newArray(int size) {
            return new MRGSUser[size];
        }
    };

    @NonNull
    public MRGSAuthenticationNetwork socialId() {
        return socialId;
    }

    @NonNull
    public String userId() {
        return mUserId;
    }

    @NonNull
    public String nick() {
        return mNick;
    }

    @NonNull
    public String fullName() {
        return mFullName;
    }

    @NonNull
    public String firstName() {
        return mFirstName;
    }

    @NonNull
    public String lastName() {
        return mLastName;
    }

    @NonNull
    public String middleName() {
        return mMiddleName;
    }

    // Picks the first non-empty source: the full name; else the first name, with the last name
    // appended after a space if present; else the nick; else the literal "No Name". Example: full
    // name "", first "Ann", last "Lee" gives "Ann Lee"; first "" and nick "ace" gives "ace". The
    // middle name is never used.
    @NonNull
    public String displayName() {
        if (mFullName != null && mFullName.length() > 0) {
            return mFullName;
        }
        if (mFirstName != null && mFirstName.length() > 0) {
            String name = mFirstName;
            if (mLastName != null && mLastName.length() > 0) {
                name += " " + mLastName;
            }
            return name;
        }
        if (mNick != null && mNick.length() > 0) {
            return mNick;
        }
        return "No Name";
    }

    @NonNull
    public String birthDate() {
        return mBirthDate;
    }

    @NonNull
    public String getAvatarUrl() {
        return mAvatarUrl;
    }

    public void setAvatar(@NonNull String mAvatarUrl) {
        this.mAvatarUrl = mAvatarUrl;
    }

    @NonNull
    public String location() {
        return mLocation;
    }

    @NonNull
    public String gender() {
        return mGender;
    }

    public void setId(@NonNull String userId) {
        this.mUserId = userId;
    }

    // Each call replaces all five name fields, storing null as the empty string, so pass the
    // current value to keep one unchanged.
    public void setName(@Nullable String nick, @Nullable String fullName, @Nullable String firstName, @Nullable String lastName, @Nullable String middleName) {
        this.mNick = nick == null ? "" : nick;
        this.mFullName = fullName == null ? "" : fullName;
        this.mFirstName = firstName == null ? "" : firstName;
        this.mLastName = lastName == null ? "" : lastName;
        this.mMiddleName = middleName == null ? "" : middleName;
    }

    public void setBirthDate(@NonNull String birthDate) {
        this.mBirthDate = birthDate;
    }

    public void setLocation(@NonNull String location) {
        this.mLocation = location;
    }

    public void setGender(@NonNull String gender) {
        this.mGender = gender;
    }

    // Two users are equal only when the other's user id is non-empty and matches this one; the
    // network and all other fields are ignored, and users without an id never compare equal.
    @Override
    public boolean equals(final Object o) {
        if (o instanceof MRGSUser) {
            final MRGSUser mrgsUser = (MRGSUser) o;
            return mrgsUser.userId() != null &&
                    mrgsUser.userId().length() != 0 &&
                    mrgsUser.userId().equals(userId());
        }
        return false;
    }

    // Hashes the user id alone, consistent with equals, falling back to the identity hash when the
    // id is null.
    @Override
    public int hashCode() {
        if (userId() == null) {
            return super.hashCode();
        }
        return userId().hashCode();
    }

    @NonNull
    @Override
    public String toString() {
        // Lists every field except the avatar URL.
        return "MRGSUser{" +
                "socialId=" + socialId +
                ", mUserId='" + mUserId + '\'' +
                ", mNick='" + mNick + '\'' +
                ", mFullName='" + mFullName + '\'' +
                ", mFirstName='" + mFirstName + '\'' +
                ", mLastName='" + mLastName + '\'' +
                ", mMiddleName='" + mMiddleName + '\'' +
                ", mBirthDate='" + mBirthDate + '\'' +
                ", mLocation='" + mLocation + '\'' +
                ", mGender='" + mGender + '\'' +
                '}';
    }

    @Override
    public int describeContents() {
        return 0;
    }

    // This field order defines the byte layout stored by UserStorage too, so changing it affects
    // loading of already saved users; load returns empty when unmarshalling throws.
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(mUserId);
        dest.writeString(mNick);
        dest.writeString(mFullName);
        dest.writeString(mFirstName);
        dest.writeString(mLastName);
        dest.writeString(mMiddleName);
        dest.writeString(mBirthDate);
        dest.writeString(mLocation);
        dest.writeString(mGender);
        dest.writeString(socialId.name());
        dest.writeString(mAvatarUrl);
    }

    // The social label comes from the caller rather than from socialId, and "name" carries the
    // full name, not displayName, so it can be empty; first, last and middle names and location
    // are not included.
    public Bundle toBundle(@NonNull final String social) {
        final Bundle userBundle = new Bundle();

        userBundle.putString("social", social);
        userBundle.putString("userId", userId());
        userBundle.putString("name", fullName());
        userBundle.putString("nick", nick());
        userBundle.putString("birthDate", birthDate());
        userBundle.putString("gender", gender());
        userBundle.putString("avatarUrl", getAvatarUrl());

        return userBundle;
    }
}
