/*
 * Gathers the result of a login for one network. The network is fixed at construction. The user
 * ID, user object and auth info are filled in later through setters and may stay null.
 */
package ru.pelraro.mrgservice.authentication;

import androidx.annotation.NonNull;

import org.jetbrains.annotations.NotNull;

import ru.pelraro.mrgservice.MRGSUser;

public class MRGSCredentials {

    private final MRGSAuthenticationNetwork socialId;
    private String userId;
    private MRGSUser user;
    private MRGSAuthInfo authInfo;

    @Deprecated
    public MRGSCredentials() {
        // Falls back to the Unknown network, which cannot be changed later because socialId is
        // final.
        this(MRGSAuthenticationNetwork.Unknown);
    }

    public MRGSCredentials(@NotNull final MRGSAuthenticationNetwork socialId) {
        this.socialId = socialId;
    }

    @NotNull
    public MRGSAuthenticationNetwork getSocialId() {
        return socialId;
    }

    public String getUserId() {
        return userId;
    }

    public void setUserId(final String userId) {
        this.userId = userId;
    }

    public MRGSUser getUser() {
        return user;
    }

    public void setUser(final MRGSUser user) {
        this.user = user;
    }

    public MRGSAuthInfo getAuthInfo() {
        return authInfo;
    }

    public void setAuthInfo(final MRGSAuthInfo authInfo) {
        this.authInfo = authInfo;
    }

    @NonNull
    @Override
    public String toString() {
        // Null fields print as "null", and authInfo is rendered through its own toString.
        return "MRGSCredentials{" +
                "socialId=" + socialId +
                ", userId='" + userId + '\'' +
                ", user=" + user +
                ", authInfo=" + authInfo +
                '}';
    }
}
