/*
 * A wall post whose public fields the game fills. After posting, the library stores the new post's
 * id, which the game reads through postId().
 */
package com.my.mcsocial;

import android.graphics.Bitmap;

/**
 * Post on a wall, filled by the game
 *
 * */
public class MCSPost {
    public String message;
    public String name;
    public String caption;
    public String description;
    public String link;
    public String imageURL;
    public Bitmap image;

    private String mId;
    private int mSocialId;

    public String postId() { return mId; }

    void setId(String id) {
        mId = id;
    }

    void setSocialId(int socialId) {
        mSocialId = socialId;
    }
}
