/*
 * Wraps a Facebook access token in an MRGSAuthInfo, the form that storage and LoginResponse pass
 * around. Every getter reads through that object, and refresh swaps it for a new one. A token is
 * valid when its text is non-empty and its expiry lies after MRGS.timeUnix().
 */
package ru.pelraro.mrgservice.facebook.data;

import java.util.List;

import ru.pelraro.mrgservice.MRGS;
import ru.pelraro.mrgservice.MRGSMap;
import ru.pelraro.mrgservice.authentication.MRGSAuthInfo;
import ru.pelraro.mrgservice.authentication.MRGSAuthenticationNetwork;
import ru.pelraro.mrgservice.utils.MRGSStringUtils;

/**
 * A Facebook access token: its text, its expiry (Unix seconds) and the permissions granted; kept as an MRGSAuthInfo.
 */
public class Token {
    private MRGSAuthInfo authInfo;

    public Token(String accessToken, long expireDate, List<String> grantedScope) {
        authInfo = new MRGSAuthInfo(MRGSAuthenticationNetwork.MRGSAuthenticationNetworkFacebook, accessToken, "", expireDate);
        authInfo.setGrantedScopes(grantedScope);
    }

    Token(MRGSAuthInfo authInfo) {
        this.authInfo = authInfo;
    }

    MRGSAuthInfo getAuthInfo() {
        return authInfo;
    }

    /**
     * An expiry equal to the current second already counts as expired.
     */
    public boolean isValid() {
        return MRGSStringUtils.isNotEmpty(getAccessToken()) && getExpireDate() > MRGS.timeUnix();
    }

    public String getAccessToken() {
        return authInfo.accessToken();
    }

    public long getExpireDate() {
        return authInfo.expirationDate();
    }

    public List<String> getGrantedScope() {
        return authInfo.getGrantedScopes();
    }

    public boolean hasScope(String scope) {
        // An exact, case-sensitive match against the granted list.
        return getGrantedScope().contains(scope);
    }

    public void updateGrantedPermissions(List<String> permissions) {
        authInfo.setGrantedScopes(permissions);
    }

    /** Takes the new token and expiry from the Graph's oauth/access_token answer. */
    public void refresh(MRGSMap response) {
        Number expiresAt = response.get("expires_at", null);
        Number expiresIn = response.get("expires_in", null);
        // expires_at (absolute) wins over expires_in (relative to now), and with neither the old
        // expiry stays. At now 1000, expires_in 5184000 gives 5185000.
        long expireDate = expiresAt != null ? expiresAt.longValue()
                : expiresIn != null ? MRGS.timeUnix() + expiresIn.longValue() : getExpireDate();
        // Replaces the MRGSAuthInfo instead of changing it, so an auth info taken earlier keeps
        // the old values. The token text falls back to the old one when the answer has none, and
        // the granted scopes carry over.
        authInfo = new Token(response.get("access_token", getAccessToken()), expireDate, getGrantedScope()).authInfo;
    }
}
