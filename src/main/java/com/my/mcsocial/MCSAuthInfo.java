/*
 * Immutable holder for one network's login result: the network identifier, access token, token
 * secret and expiration time, all fixed at construction and read through accessors.
 */
package com.my.mcsocial;

/**
 * Auth info
 *
 * */
public class MCSAuthInfo {
    private final int mSocialId;
    private final String mAccessToken;
    private final String mTokenSecret;
    private final long mExpirationDate;

    /**
     * Only code in this package can build one; Google Games passes a null secret and an expiration
     * of 0.
     */
    MCSAuthInfo(int mSocialId, String mAccessToken, String mTokenSecret, long mExpirationDate) {
        this.mSocialId = mSocialId;
        this.mAccessToken = mAccessToken;
        this.mTokenSecret = mTokenSecret;
        this.mExpirationDate = mExpirationDate;
    }

    /**
     * Social ID of user
     *
     * @return Social network identifier
     */
    public int socialId() {
        return mSocialId;
    }

    public String accessToken() {
        return mAccessToken;
    }

    public String tokenSecret() {
        return mTokenSecret;
    }

    public long expirationDate() {
        return mExpirationDate;
    }

}
