/*
 * Holds an invite that the game fills through the public fields and by adding ids to the list from
 * userIdsToInvite(), which returns the live list. After sending, the library records the result
 * through the package-private setters. invitedUserIds() returns null until setInvitedUserIds has
 * been called.
 */
package com.my.mcsocial;

import java.util.ArrayList;
import java.util.List;

/**
 * Invite or game request, filled by the game
 *
 * */
public class MCSInvite {
    public String message;
    public String data;
    public String previewImageUrl;
    public boolean nonUsers;

    private final List<String> mUserIdsToInvite = new ArrayList<String>();
    private List<String> mInvitedUserIds;
    private String mInviteId;
    private int mSocialId;

    public List<String> userIdsToInvite() { return mUserIdsToInvite; }

    public List<String> invitedUserIds() { return mInvitedUserIds; }

    void setInviteId(String inviteId) {
        mInviteId = inviteId;
    }

    void setInvitedUserIds(List<String> userIds) {
        mInvitedUserIds = userIds;
    }

    void setSocialId(int socialId) {
        mSocialId = socialId;
    }
}
