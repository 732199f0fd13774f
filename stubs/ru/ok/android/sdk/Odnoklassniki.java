// Stand-in for the old (1.x) Odnoklassniki Android SDK's ru.ok.android.sdk.Odnoklassniki: a plain sign-in and API client
// that never reaches OK. Sign-in answers "cancelled" and API calls fail unless a test's own call sets what OK would answer.
package ru.ok.android.sdk;

import android.content.Context;
import android.text.TextUtils;

import java.io.IOException;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

public class Odnoklassniki {

    /** What the OK service answers to an API call (method and parameters), as its JSON text */
    public interface Service {
        String answer(String method, Map<String, String> params) throws IOException;
    }

    private static String sAccountToken;
    private static Service sService;

    private String mAccessToken;
    private OkTokenRequestListener mListener;

    /** Set by a test: the access token that OK grants on sign-in or refresh (null: the user cancels) */
    public static void answerSignIn(String accessToken) {
        sAccountToken = accessToken;
    }

    /** Set by a test: what OK answers to API calls (null: no connection) */
    public static void answerRequests(Service service) {
        sService = service;
    }

    public static Odnoklassniki createInstance(Context context, String appId, String appSecret, String appKey) {
        return new Odnoklassniki();
    }

    public String getCurrentAccessToken() {
        return mAccessToken;
    }

    public boolean hasAccessToken() {
        return mAccessToken != null;
    }

    public void setTokenRequestListener(OkTokenRequestListener listener) {
        mListener = listener;
    }

    public void removeTokenRequestListener() {
        mListener = null;
    }

    public void requestAuthorization(Context context, boolean oauthOnly, String... scopes) {
        if (sAccountToken == null) {
            if (mListener != null) mListener.onCancel();
            return;
        }
        mAccessToken = sAccountToken;
        if (mListener != null) mListener.onSuccess(mAccessToken);
    }

    public void refreshToken(Context context) {
        if (mAccessToken == null) throw new IllegalArgumentException("No refresh token");
        mAccessToken = sAccountToken;
        if (mListener == null) return;
        if (mAccessToken != null) mListener.onSuccess(mAccessToken);
        else mListener.onError();
    }

    public void clearTokens(Context context) {
        mAccessToken = null;
    }

    public String request(String method, Map<String, String> params, String httpMethod) throws IOException {
        if (sService == null) throw new IOException("Odnoklassniki is not reachable");
        Map<String, String> all = new HashMap<String, String>(params);
        all.put("access_token", mAccessToken);
        return sService.answer(method, all);
    }

    public String request(String method, String httpMethod) throws IOException {
        return request(method, new HashMap<String, String>(), httpMethod);
    }

    public String inviteFriends(Collection<String> uids, String text, String... devices) throws IOException {
        Map<String, String> params = new HashMap<String, String>();
        params.put("uids", TextUtils.join(",", uids));
        params.put("text", text);
        params.put("devices", TextUtils.join(",", devices));
        return request("friends.appInvite", params, "get");
    }
}
