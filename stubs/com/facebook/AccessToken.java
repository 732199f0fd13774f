// Stand-in for the Facebook Android SDK (com.facebook): the signed-in user's access token, kept in memory.
package com.facebook;

import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.Set;

public final class AccessToken {
    private static AccessToken sCurrent;

    private final String mToken;
    private final String mUserId;
    private final Set<String> mPermissions;
    private final Date mExpires;

    public AccessToken(String token, String userId, Collection<String> permissions, Date expires) {
        mToken = token;
        mUserId = userId;
        mPermissions = Collections.unmodifiableSet(new HashSet<String>(permissions));
        mExpires = expires;
    }

    public static synchronized AccessToken getCurrentAccessToken() { return sCurrent; }

    public static synchronized void setCurrentAccessToken(AccessToken token) { sCurrent = token; }

    public String getToken() { return mToken; }

    public String getUserId() { return mUserId; }

    public Set<String> getPermissions() { return mPermissions; }

    public Date getExpires() { return mExpires; }

    public boolean isExpired() { return new Date().after(mExpires); }
}
