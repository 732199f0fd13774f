/*
 * Builds a user from a twitter4j User and keeps the four profile image URLs for getAvatarUrl.
 */
package com.my.mcsocial;

import twitter4j.User;

class MCSTwitterUser extends MCSUser {
    private String mMiniImage;
    private String mImage;
    private String mBiggerImage;
    private String mOriginalImage;

    private MCSTwitterUser() {
        super(MCSocial.TWITTER);
    }

    /** Twitter profile images: mini 24x24, normal 48x48, bigger 73x73, then the original */
    @Override
    public String getAvatarUrl(int width, int height) {
        // The larger side is compared against the thresholds: 60x40 gives 60 and the bigger image,
        // 20x20 gives the mini image, and 100 gives the original.
        int size = Math.max(width, height);
        if (size <= 24)
            return mMiniImage;
        else if (size <= 48)
            return mImage;
        else if (size <= 73)
            return mBiggerImage;
        return mOriginalImage;
    }

    static MCSTwitterUser fromTwitterUser(User user) {
        MCSTwitterUser result = new MCSTwitterUser();
        // The numeric Twitter id is stored as a string, like the ids of the other networks.
        result.setId(String.valueOf(user.getId()));
        result.setName(user.getScreenName(), user.getName(), "", "", "");
        result.setLocation(user.getLocation());
        result.mMiniImage = user.getMiniProfileImageURL();
        result.mImage = user.getProfileImageURL();
        result.mBiggerImage = user.getBiggerProfileImageURL();
        result.mOriginalImage = user.getOriginalProfileImageURL();
        return result;
    }
}
