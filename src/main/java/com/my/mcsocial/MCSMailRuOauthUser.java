/*
 * Social-network user whose avatar URL is one stored value, set from outside and returned for any
 * requested size.
 */
package com.my.mcsocial;

public class MCSMailRuOauthUser extends MCSUser {
    private String mUserImage;

    public MCSMailRuOauthUser(int socialId) {
        super(socialId);
    }

    @Override
    public String getAvatarUrl(int desiredWidth, int desiredHeight) {
        return mUserImage;
    }

    public void setAvatarUrl(String url) {
        mUserImage = url;
    }
}
