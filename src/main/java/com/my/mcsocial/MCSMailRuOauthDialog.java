/*
 * Dialog with a WebView for the OAuth2 authorization-code flow. It loads the login page and
 * catches the redirect to the configured redirect URL. A background thread then exchanges the code
 * for tokens, fetches user info and posts the dialog's close to the main thread. mAuthInfo and
 * mError are written by the WebView client or the background thread and read in dismiss, which
 * reports the result to the listener at most once.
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

/**
 * Dialog для получения токенов Mail.ru OAuth
 */

class MCSMailRuOauthDialog extends Dialog {
    private static final String AUTHORIZE_URL = "https://o2.pelraro.ru/login";
    private static final String TOKEN_URL = "https://o2.pelraro.ru/token";
    private static final String CHECK_TOKEN_URL = "https://o2.pelraro.ru/userinfo";

    private static final LinearLayout.LayoutParams MATCH = new LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
    private final String mClientId;
    private final String mClientSecret;
    private final String mRedirectUrl;
    /**
     * Bound to the context's main looper so that background work can post the dismissal to the UI
     * thread.
     */
    private final Handler mHandler;
    /**
     * Created only after a token response arrives; set to null on any failure.
     */
    private MCSMailRuOauthInfo mAuthInfo;
    private OrientationEventListener mOrientationListener;
    private LoginListener mListener;
    private WebView mWebView;
    private MCSocialException mError;

    MCSMailRuOauthDialog(Context context, String clientId, String clientSecret, String redirectUrl) {
        super(context, android.R.style.Theme_Translucent_NoTitleBar);
        mClientId = clientId;
        mClientSecret = clientSecret;
        mRedirectUrl = redirectUrl;
        mHandler = new Handler(context.getMainLooper());
    }

    MCSMailRuOauthDialog setListener(LoginListener listener) {
        mListener = listener;
        return this;
    }

    @SuppressWarnings("deprecation")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setGravity(Gravity.CENTER);
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);

        final LinearLayout content = new LinearLayout(getContext());
        content.setOrientation(LinearLayout.VERTICAL);
        setUpWebView(content);

        calculatePadding(content);
        setContentView(content);

        mOrientationListener = new OrientationEventListener(getContext(), SensorManager.SENSOR_DELAY_UI) {
            @Override
            public void onOrientationChanged(int orientation) {
                calculatePadding(content);
            }
        };

        mOrientationListener.enable();

        // Loading starts only after the WebView is in the layout.
        getAuthCode();
    }

    @Override
    public void dismiss() {
        // Reached from the back button, from a load error, or from dismissFromBackground after the
        // token exchange.
        super.dismiss();
        mWebView.stopLoading();
        mOrientationListener.disable();
        if (mListener != null) {
            if (mAuthInfo != null) {
                mListener.onSuccess(mAuthInfo);
            } else {
                if (mError == null) mError = new MCSUserCancelException();
                mListener.onError(mError);
            }
            // Clearing the listener silences later calls. For example, if the user closes the
            // dialog while getTokens is running, the listener gets a cancel error and the later
            // background dismissal reports nothing.
            mListener = null;
        }
    }

    /**
     * Расчитать размер отступов в диалоге в зависимости от размера дисплея и
     * его ориентации
     */
    private void calculatePadding(View content) {
        // Portrait uses 5% of the width on all sides, e.g. 720x1280 gives 36 px. Landscape uses
        // the height: 720 high gives 36 px left and right and 7 px top and bottom (7.2 truncated).
        Point size = MCSUtils.getDisplaySize(getWindow().getWindowManager().getDefaultDisplay());

        if (size.y > size.x) {
            int padding = (int) (0.05 * size.x);
            content.setPadding(padding, padding, padding, padding);
        } else {
            int horizontalPadding = (int) (0.05 * size.y);
            int verticalPadding = (int) (0.01 * size.y);
            content.setPadding(horizontalPadding, verticalPadding, horizontalPadding, verticalPadding);
        }
    }

    /**
     * Запросить код авторизации Mail.ru в WebView
     */
    private void getAuthCode() {
        MCSUrl url = new MCSUrl(AUTHORIZE_URL);
        // response_type=code asks for a one-time code in the redirect URL. The redirect_uri sent
        // here is the prefix checkCallbackUrl waits for and is sent again in the token exchange.
        url.addParam("client_id", mClientId)
                .addParam("response_type", "code")
                .addParam("state", "mcs")
                .addParam("scope", "userinfo")
                .addParam("redirect_uri", mRedirectUrl);
        mWebView.loadUrl(url.build());
    }

    private void getTokens(final String redirectedUrl) {
        // The code arrives as a query parameter of the redirect URL.
        final String code = Uri.parse(redirectedUrl).getQueryParameter("code");

        MCSThreadUtil.invokeInBackground(new Runnable() {
            @Override
            public void run() {
                try {
                    // Basic credentials are Base64 of "id:secret" in UTF-8 without line wrapping,
                    // and are sent with both requests below.
                    String basicAuth = "Basic " + Base64.encodeToString((mClientId + ":" + mClientSecret).getBytes("UTF-8"), Base64.NO_WRAP);
                    // Captured in seconds before the POST and passed to setTokenInfo together with
                    // the response.
                    long requestTime = System.currentTimeMillis() / 1000;

                    String json = MCSHttpRequest.post(TOKEN_URL, "grant_type=authorization_code&code=" + code + "&redirect_uri=" + mRedirectUrl, basicAuth);
                    // A new info object is made for each exchange; if either request or parse
                    // throws, it is set to null so dismiss reports mError instead.
                    mAuthInfo = new MCSMailRuOauthInfo();
                    mAuthInfo.setTokenInfo(json, requestTime);

                    String userInfoJson = MCSHttpRequest.post(CHECK_TOKEN_URL, "access_token=" + mAuthInfo.accessToken(), basicAuth);
                    mAuthInfo.setUserInfo(userInfoJson);
                } catch (IOException e) {
                    MCSLog.i("Fail to send request to Mail.ru OAuth server: %s", e.getMessage());
                    mError = new MCSocialException(e);
                    mAuthInfo = null;
                } catch (JSONException e) {
                    MCSLog.error("Fail to parse JSON-response from Mail.ru OAuth server", e);
                    mError = new MCSocialException(e);
                    mAuthInfo = null;
                }
                // Runs after both success and failure; dismissal must happen on the main thread,
                // so it is posted through mHandler.
                dismissFromBackground();
            }
        });
    }

    private void setUpWebView(ViewGroup content) {
        mWebView = new WebView(getContext());
        mWebView.setVerticalScrollBarEnabled(false);
        mWebView.setHorizontalScrollBarEnabled(false);
        mWebView.setWebViewClient(new WebClient());
        mWebView.getSettings().setJavaScriptEnabled(true);
        MCSUtils.setWebViewSavePassword(mWebView, false);
        mWebView.setLayoutParams(MATCH);
        content.addView(mWebView);
    }

    private void dismissFromBackground() {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                dismiss();
            }
        });
    }

    interface LoginListener {
        void onSuccess(MCSMailRuOauthInfo authInfo);

        void onError(MCSocialException error);
    }

    private class WebClient extends WebViewClient {
        /**
         * Both shouldOverrideUrlLoading and onPageStarted can see the redirect, so this flag makes
         * sure the code is exchanged only once.
         */
        private boolean mCallbackProcessed;

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // Returning true stops the WebView from loading the redirect URL itself.
            return checkCallbackUrl(view, url);
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            // Catches loads that do not go through shouldOverrideUrlLoading; on a match the super
            // call is skipped.
            if (!checkCallbackUrl(view, url)) {
                super.onPageStarted(view, url, favicon);
            }
        }

        private boolean checkCallbackUrl(WebView view, String url) {
            if (mCallbackProcessed) return false;
            // A prefix match, so query parameters after the configured redirect URL still count.
            if (url.startsWith(mRedirectUrl)) {
                mCallbackProcessed = true;
                // Replaces the redirect page with a blank one while the background exchange runs.
                view.loadUrl("about:blank");
                getTokens(url);
                return true;
            }
            return false;
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            // A load error ends the flow with the WebView error code and description; auth info is
            // cleared so dismiss reports failure.
            mError = new MCSocialException(errorCode, description);
            mAuthInfo = null;
            dismiss();
        }
    }
}
