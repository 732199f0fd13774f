/*
 * Parses the redirect URL of the Facebook login dialog into either an MRGSAuthInfo for the token
 * or an MRGSError, never both. The Parcelable side carries only these two fields, so the result
 * can travel in a Bundle or Intent. Callers check isError before getToken.
 */
package ru.pelraro.mrgservice.facebook.data;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import java.util.Arrays;
import java.util.Collections;

import ru.pelraro.mrgservice.MRGS;
import ru.pelraro.mrgservice.MRGSError;
import ru.pelraro.mrgservice.authentication.MRGSAuthInfo;
import ru.pelraro.mrgservice.internal.Utility;
import ru.pelraro.mrgservice.utils.MRGSStringUtils;
import ru.pelraro.mrgservice.utils.optional.Optional;

/**
 * The redirect that ends the login dialog, read: the token it grants or the error it reports. The state sent with
 * the dialog must come back.
 */
public class LoginResponse implements Parcelable {
    private final MRGSAuthInfo authInfo;
    private final MRGSError error;

    public LoginResponse(String url, String source, String state) {
        Bundle params = Utility.parseResponseUri(url);
        String accessToken = params.getString("access_token");
        // Takes the first present of error_message, error_description and error, in that order; it
        // is null when none is.
        String errorText = params.getString("error_message", params.getString("error_description", params.getString("error")));
        // A denial wins over any error text and gives 51, the cancel code of MRGSLoginCallback.
        if ("user_denied".equals(params.getString("error_reason"))) {
            error = new MRGSError(51, "User canceled login");
        } else if (errorText != null) {
            error = new MRGSError(55, Utility.decodeUrl(errorText));
        } else if (state == null || !state.equals(params.getString("state"))) {
            error = new MRGSError(55, "Login state does not match (" + source + ")");
        } else if (MRGSStringUtils.isEmpty(accessToken)) {
            error = new MRGSError(55, "No access token in the answer");
        } else {
            error = null;
        }
        if (error != null) {
            authInfo = null;
            return;
        }
        // granted_scopes is comma separated once URL-decoded: "email,public_profile" gives two
        // scopes. The empty case is handled apart because split would give a list holding one
        // empty string.
        String scopes = Utility.decodeUrl(params.getString("granted_scopes", ""));
        // expires_in is seconds from now: at now 1000, expires_in 3600 gives 4600. When it is
        // absent it counts as 0, so the token is already expired. A non-numeric value throws
        // NumberFormatException out of the constructor.
        long expireDate = MRGS.timeUnix() + Long.parseLong(params.getString("expires_in", "0"));
        // Goes through Token only to build the auth info with the Facebook network and the granted
        // scopes.
        authInfo = new Token(Utility.decodeUrl(accessToken), expireDate,
                scopes.isEmpty() ? Collections.<String>emptyList() : Arrays.asList(scopes.split(","))).getAuthInfo();
    }

    private LoginResponse(Parcel in) {
        // Reads in the same order that writeToParcel writes.
        authInfo = in.readParcelable(MRGSAuthInfo.class.getClassLoader());
        error = in.readParcelable(MRGSError.class.getClassLoader());
    }

    public boolean isError() {
        return error != null;
    }

    public Optional<MRGSError> getError() {
        return Optional.ofNullable(error);
    }

    /**
     * After an error the auth info is null and the Token's getters would throw, so check isError
     * first.
     */
    public Token getToken() {
        return new Token(authInfo);
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeParcelable(authInfo, flags);
        dest.writeParcelable(error, flags);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<LoginResponse> CREATOR = new Creator<LoginResponse>() {
        @Override
        public LoginResponse createFromParcel(Parcel in) {
            return new LoginResponse(in);
        }

        @Override
        public LoginResponse[] newArray(int size) {
            return new LoginResponse[size];
        }
    };
}
