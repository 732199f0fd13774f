/*
 * Holds one social-network user's profile: a network id fixed at construction, plus an id, names,
 * gender, birth date and location. Package code fills these through the package-private setters,
 * and public getters expose the id, nick, full name, gender and birth date.
 */
package com.my.mcsocial;

/**
 * User of a social network
 *
 * */
public class MCSUser {
    /**
     * The network the user belongs to; it is set once by the constructor and never changes.
     */
    private final int mSocialId;
    private String mId;
    private String mNick;
    private String mFullName;
    private String mFirstName;
    private String mLastName;
    private String mMiddleName;
    private String mGender;
    private MCSDate mBirthDate;
    private String mLocation;

    MCSUser(int socialId) {
        mSocialId = socialId;
    }

    public String getAvatarUrl(int width, int height) {
        return null;
    }

    public String userId() { return mId; }

    public String nick() { return mNick; }

    public String fullName() { return mFullName; }

    public String gender() { return mGender; }

    public MCSDate birthDate() { return mBirthDate; }

    void setId(String id) {
        mId = id;
    }

    /**
     * Sets all five name forms in one call, so any argument passed as null clears that field.
     */
    void setName(String nick, String fullName, String firstName, String lastName, String middleName) {
        mNick = nick;
        mFullName = fullName;
        mFirstName = firstName;
        mLastName = lastName;
        mMiddleName = middleName;
    }

    void setGender(String gender) {
        mGender = gender;
    }

    void setBirthDate(MCSDate birthDate) {
        mBirthDate = birthDate;
    }

    void setLocation(String location) {
        mLocation = location;
    }
}
