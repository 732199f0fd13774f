/*
 * Holds the token data from a social-network login: access token, token secret, expiry and
 * network, plus a replaceable list of granted scopes. It can move between Android components as a
 * Parcelable. For that, writeToParcel and the Parcel constructor must handle the fields in the
 * same order. It can also be flattened to a Bundle that carries only the token fields.
 */
package ru.pelraro.mrgservice.authentication;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import androidx.annotation.NonNull;

import java.util.ArrayList;
import java.util.List;

public class MRGSAuthInfo implements Parcelable {
    private final String mAccessToken;
    private final String mTokenSecret;
    private final long mExpirationDate;
    private final MRGSAuthenticationNetwork mSocialId;

    private final ArrayList<String> mGrantedScopes;

    public MRGSAuthInfo(final MRGSAuthenticationNetwork socialId, final String accessToken, final String tokenSecret, final long expirationDate) {
        this.mSocialId = socialId;
        this.mAccessToken = accessToken;
        this.mTokenSecret = tokenSecret;
        this.mExpirationDate = expirationDate;
        // The scope list starts empty and is filled later through setGrantedScopes, so objects
        // built here never return a null list.
        this.mGrantedScopes = new ArrayList<>();
    }

    public void setGrantedScopes(final List<String> grantedScopes) {
        // Replaces rather than merges: the previous scopes are dropped before the new ones are
        // copied in.
        mGrantedScopes.clear();
        mGrantedScopes.addAll(grantedScopes);
    }

    public List<String> getGrantedScopes() {
        // Returns the internal list itself, so a caller's changes to it are seen by this object.
        return mGrantedScopes;
    }

    /**
     * Reads the fields in exactly the order writeToParcel writes them. A network code that fromInt
     * does not know becomes Unknown.
     */
    protected MRGSAuthInfo(final Parcel in) {
        this.mAccessToken = in.readString();
        this.mTokenSecret = in.readString();
        this.mExpirationDate = in.readLong();
        this.mSocialId = MRGSAuthenticationNetwork.fromInt(in.readInt());
        this.mGrantedScopes = in.createStringArrayList();
    }

    public MRGSAuthenticationNetwork socialId() {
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

    @Override
    public void writeToParcel(final Parcel dest, final int flags) {
        dest.writeString(mAccessToken);
        dest.writeString(mTokenSecret);
        dest.writeLong(mExpirationDate);
        // The network is stored as its numeric code, for example VKontakte as 5, and mapped back
        // with fromInt when the Parcel is read.
        dest.writeInt(mSocialId.getValue());
        dest.writeStringList(mGrantedScopes);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Only the three token fields go in; the network and the granted scopes are not included.
     */
    public Bundle toBundle() {
        final Bundle bundle = new Bundle();
        bundle.putString("accessToken", accessToken());
        bundle.putString("tokenSecret", tokenSecret());
        bundle.putLong("expirationDate", expirationDate());
        return bundle;
    }

    public static final Creator<MRGSAuthInfo> CREATOR = new Creator<MRGSAuthInfo>() {
        @Override
        public MRGSAuthInfo createFromParcel(final Parcel in) {
            return new MRGSAuthInfo(in);
        }

        @Override
        public MRGSAuthInfo[] newArray(final int size) {
            return new MRGSAuthInfo[size];
        }
    };

    @NonNull
    @Override
    public String toString() {
        return "MRGSAuthInfo{" +
                "mAccessToken='" + mAccessToken + '\'' +
                ", mTokenSecret='" + mTokenSecret + '\'' +
                ", mExpirationDate=" + mExpirationDate +
                ", mSocialId=" + mSocialId +
                ", mGrantedScopes=" + mGrantedScopes +
                '}';
    }
}
