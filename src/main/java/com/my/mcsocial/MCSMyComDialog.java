/*
 * Runs an OAuth2 authorization-code login inside a translucent, title-less dialog. onCreate builds
 * a WebView, pads it from the display size and loads the authorize URL. When the WebView reaches
 * the redirect URL, the client takes the code, blanks the page and starts getTokens. getTokens
 * runs on a background thread: it trades the code for tokens, then fetches user details with the
 * new access token. Both requests use HTTP Basic client credentials. The result is left in
 * mAuthInfo or mError, and the dialog is dismissed through the main-thread Handler. dismiss
 * reports one outcome per listener and treats a close with neither value as a user cancel.
 */
package com.my.mcsocial;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.hardware.SensorManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.util.Base64;
import android.view.Gravity;
import android.view.OrientationEventListener;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;

import java.io.IOException;

import org.json.JSONException;

class MCSMyComDialog extends Dialog {

    /**
     * getAuthCode builds the first request from this base, adding the client_id, response_type and
     * redirect_uri parameters.
     */
    private static final String AUTHORIZE_URL = "https://account.my.com/oauth2/";
    /**
     * The token and check endpoints are both called by POST from getTokens, with the same Basic
     * authorization header.
     */
    private static final String TOKEN_URL = "https://o2-ac.my.com/token";
    private static final String CHECK_TOKEN_URL = "https://o2-ac.my.com/check";

    private final String mClientId;
    private final String mClientSecret;
    /**
     * checkCallbackUrl matches this with startsWith, so any URL that begins with it counts as the
     * callback, including one that carries the code query.
     */
    private final String mRedirectUrl;

    /**
     * The Handler is bound to the main looper of the given context, so dismissFromBackground can
     * run dismiss on the UI thread after the network work.
     */
    private final Handler mHandler;

    interface LoginListener {
        void onSuccess(MCSMyComAuthInfo authInfo);

        void onError(MCSocialException error);
    }

    /**
     * The outcome fields are written by the WebView client or the background task and read in
     * dismiss, where a non-null mAuthInfo takes precedence over mError.
     */
    private MCSMyComAuthInfo mAuthInfo;
    private LoginListener mListener;
    private MCSocialException mError;

    private WebView mWebView;
    private OrientationEventListener mOrientationListener;

    MCSMyComDialog(Context context, String clientId, String clientSecret, String callbackUrl) {
        // The translucent theme keeps whatever is behind the dialog visible around the padded
        // WebView.
        super(context, android.R.style.Theme_Translucent_NoTitleBar);

        mClientId = clientId;
        mClientSecret = clientSecret;
        mRedirectUrl = callbackUrl;

        mHandler = new Handler(context.getMainLooper());
    }

    MCSMyComDialog setListener(LoginListener listener) {
        mListener = listener;
        return this;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setGravity(Gravity.CENTER);
        // ADJUST_RESIZE shrinks the window when the soft keyboard opens, so the login page is
        // resized rather than covered.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);

        final LinearLayout content = new LinearLayout(getContext());
        content.setOrientation(LinearLayout.VERTICAL);
        // setUpWebView must run before getAuthCode at the end of this method, because that call
        // loads into mWebView.
        setUpWebView(content);

        calculatePadding(content);
        setContentView(content);

        // Padding is recomputed on every orientation event, so a rotation switches between the
        // portrait and landscape rules in calculatePadding.
        mOrientationListener = new OrientationEventListener(getContext(), SensorManager.SENSOR_DELAY_UI) {

            @Override
            public void onOrientationChanged(int ori) {
                calculatePadding(content);
            }
        };
        mOrientationListener.enable();

        getAuthCode();
    }

    @Override
    public void dismiss() {
        super.dismiss();

        // mWebView and mOrientationListener are created in onCreate, so this teardown depends on
        // onCreate having run before dismiss.
        mWebView.stopLoading();
        mOrientationListener.disable();

        if (mListener != null) {
            if (mAuthInfo != null) {
                mListener.onSuccess(mAuthInfo);
            } else {
                // With no auth info and no recorded error, for example when the dialog is closed
                // before the redirect, the outcome becomes a user cancel.
                if (mError == null) {
                    mError = new MCSUserCancelException();
                }
                mListener.onError(mError);
            }
            // Once the listener is cleared, any later dismiss call reports nothing, so the caller
            // hears a single outcome.
            mListener = null;
        }
    }

    /**
     * Padding is a share of the display size. In portrait, 5% of the width goes on every edge. In
     * landscape, 5% of the height goes left and right and 1% of the height goes top and bottom.
     * For example, 1080x1920 gives 54 px on all edges, and 1920x1080 gives 54 px sides with 10 px
     * top and bottom.
     */
    private void calculatePadding(View content) {
        final Point displaySize = MCSUtils.getDisplaySize(getWindow().getWindowManager().getDefaultDisplay());
        // A square display (x == y) takes the landscape branch.
        if (displaySize.y > displaySize.x) {
            // portrait
            int side = (int)(0.05 * displaySize.x);
            content.setPadding(side, side, side, side);
        } else {
            // landscape
            int side = (int)(0.05 * displaySize.y);
            int vert = (int)(0.01 * displaySize.y);
            content.setPadding(side, vert, side, vert);
        }
    }

    /* First step : send authorization request to My.com OAuth server */
    private void getAuthCode() {

        final MCSUrl url = new MCSUrl(AUTHORIZE_URL);
        url
            .addParam("client_id", mClientId)
            .addParam("response_type", "code")
            .addParam("redirect_uri", mRedirectUrl);

        mWebView.loadUrl(url.build());
    }

    /* Second step : request tokens and check them, both are needed for setting auth info */
    private void getTokens(String urlWithCode) {

        // The code is read from the redirect URL's code query parameter. If that parameter is
        // missing, code is null and the request body carries the text "null".
        final String code = Uri.parse(urlWithCode).getQueryParameter("code");

        MCSThreadUtil.invokeInBackground(new Runnable() {

            @Override
            public void run() {
                try {
                    // The client id and secret are joined by a colon, encoded as UTF-8 and then as
                    // Base64 without line breaks. The same header is reused for both POSTs.
                    final String auth = "Basic " + Base64.encodeToString((
                            mClientId + ":" + mClientSecret).getBytes("UTF-8"), Base64.NO_WRAP);

                    // Epoch seconds are taken before the token request and passed to setTokenInfo
                    // along with its response.
                    long startTime = System.currentTimeMillis() / 1000L;
                    final String tokenInfo = MCSHttpRequest.post(
                            TOKEN_URL, "grant_type=authorization_code&code=" + code, auth);

                    // mAuthInfo is assigned before the check call, so both catch blocks must null
                    // it again; otherwise dismiss would report a half-filled object as success.
                    mAuthInfo = new MCSMyComAuthInfo();
                    mAuthInfo.setTokenInfo(tokenInfo, startTime);

                    final String userInfo = MCSHttpRequest.post(CHECK_TOKEN_URL, "access_token=" + mAuthInfo.accessToken(), auth);
                    mAuthInfo.setUserInfo(userInfo);

                } catch (IOException e) {
                    MCSLog.i("Fail to send request to My.com auth server: %s", e.getMessage());
                    mError = new MCSocialException(e);
                    mAuthInfo = null;
                } catch (JSONException e) {
                    MCSLog.error("Fail to parse JSON-response from My.com auth server", e);
                    mError = new MCSocialException(e);
                    mAuthInfo = null;
                }

                // Reached after success and after either handled failure, so the stored outcome is
                // delivered through dismiss.
                dismissFromBackground();
            }
        });
    }

    /**
     * These shared layout params make the WebView fill the vertical LinearLayout in both
     * directions.
     */
    private static final LinearLayout.LayoutParams MATCH = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);

    private void setUpWebView(ViewGroup layout) {
        mWebView = new WebView(getContext());
        mWebView.setVerticalScrollBarEnabled(false);
        mWebView.setHorizontalScrollBarEnabled(false);
        mWebView.setWebViewClient(new WebClient());
        mWebView.getSettings().setJavaScriptEnabled(true);
        MCSUtils.setWebViewSavePassword(mWebView, false);
        mWebView.setLayoutParams(MATCH);
        layout.addView(mWebView);
    }

    private class WebClient extends WebViewClient {

        /**
         * Both shouldOverrideUrlLoading and onPageStarted can see the same redirect URL; this flag
         * makes only the first of them start the token exchange.
         */
        private boolean mCallbackProcessed;

        @Override
        @SuppressWarnings("deprecation")
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            return checkCallbackUrl(view, url);
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            if (!checkCallbackUrl(view, url)) {
                super.onPageStarted(view, url, favicon);
            }
        }

        private boolean checkCallbackUrl(WebView view, String url) {
            // The check passes only if no callback has been handled yet and the URL begins with
            // the redirect URL given to the constructor.
            final boolean result = !mCallbackProcessed && url.startsWith(mRedirectUrl);
            if (result) {
                mCallbackProcessed = true;

                // Loading about:blank keeps the redirect page from being shown while the tokens
                // are fetched.
                view.loadUrl("about:blank");
                getTokens(url);
            }
            return result;
        }

        @Override
        public void onReceivedError(WebView view, int eCode, String desc, String url) {
            // Any page load error ends the login: the error code and description become the
            // reported error, and auth info is cleared before the dialog closes.
            mError = new MCSocialException(eCode, desc);
            mAuthInfo = null;
            dismiss();
        }
    }

    /**
     * getTokens finishes off the UI thread, so dismiss is posted to the main-looper Handler
     * instead of being called directly.
     */
    private void dismissFromBackground() {
        mHandler.post(new Runnable() {

            @Override
            public void run() {
                dismiss();
            }
        });
    }
}
