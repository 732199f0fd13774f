// Stand-in for Google Play services sign-in (com.google.android.gms.auth.api.signin): what a sign-in asks for.
package com.google.android.gms.auth.api.signin;

import android.os.Bundle;

public class GoogleSignInOptions {
    public static final GoogleSignInOptions DEFAULT_SIGN_IN = new GoogleSignInOptions(new Bundle());
    public static final GoogleSignInOptions DEFAULT_GAMES_SIGN_IN = new GoogleSignInOptions(games());

    final Bundle mOptions;

    private GoogleSignInOptions(Bundle options) {
        mOptions = options;
    }

    private static Bundle games() {
        Bundle options = new Bundle();
        options.putBoolean("games", true);
        return options;
    }

    /**
     * Lacks the real builder's no-argument constructor and requestEmail(); each method here only
     * records a flag or client id in a Bundle.
     */
    public static final class Builder {
        private final Bundle mOptions;

        public Builder(GoogleSignInOptions options) {
            mOptions = new Bundle(options.mOptions);
        }

        public Builder requestId() {
            mOptions.putBoolean("requestId", true);
            return this;
        }

        public Builder requestIdToken(String serverClientId) {
            mOptions.putString("idTokenClientId", serverClientId);
            return this;
        }

        public Builder requestServerAuthCode(String serverClientId) {
            mOptions.putString("serverAuthCodeClientId", serverClientId);
            return this;
        }

        public GoogleSignInOptions build() {
            return new GoogleSignInOptions(mOptions);
        }
    }
}
