/*
 * Shows a full-screen translucent dialog with a WebView that runs a token-in-redirect
 * authorization flow and reports the result through a LoginListener. onCreate builds the layout
 * and keeps its padding in step with device orientation, then loads the authorize URL. The
 * WebClient checks navigations for the callback URL; on a match it parses the URL into auth info
 * and closes the dialog. dismiss is where the result is reported: it stops loading, disables the
 * orientation listener, and calls onSuccess if auth info was set, or onError with the recorded
 * error or a user-cancel exception. clearCookie is a static helper that needs no dialog instance.
 */
package com.my.mcsocial;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.view.Gravity;
import android.view.OrientationEventListener;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;

/**
 * Dialog для получения токена Mail.ru
 */

class MCSMailRuDialog extends Dialog {
    private static final String AUTHORIZE_DOMAIN = "https://connect.pelraro.ru";
    private static final String AUTHORIZE_URL    = AUTHORIZE_DOMAIN + "/oauth/authorize";

    /**
     * checkCallbackUrl treats any URL starting with this string as the end of the flow, so it must
     * match the redirect_uri sent in requestToken.
     */
    private static final String CALLBACK_URL = "http://connect.pelraro.ru/oauth/success.html";

    /**
     * Shared params that make the WebView fill the padded LinearLayout.
     */
    private static final LinearLayout.LayoutParams MATCH = new LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

    private final String mClientId;

    /**
     * Set only from the parsed callback URL; dismiss uses whether it is non-null to choose between
     * success and error.
     */
    private MCSMailRuAuthInfo     mAuthInfo;
    private OrientationEventListener mOrientationListener;
    private LoginListener            mListener;
    private WebView                  mWebView;
    /**
     * Set by a failed page load; if it is still null at dismiss, the close is reported as a user
     * cancel.
     */
    private MCSocialException         mError;

    public MCSMailRuDialog(Context context, String clientId) {
        super(context, android.R.style.Theme_Translucent_NoTitleBar);
        mClientId = clientId;
    }

    /**
     * Returns this so the caller can chain show(); a listener set after the dialog closes never
     * hears the result.
     */
    MCSMailRuDialog setListener(LoginListener listener) {
        mListener = listener;
        return this;
    }

    @SuppressWarnings("deprecation")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setGravity(Gravity.CENTER);
        // ADJUST_RESIZE shrinks the window while the keyboard is open, so the login form fields
        // stay reachable.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);

        final LinearLayout content = new LinearLayout(getContext());
        content.setOrientation(LinearLayout.VERTICAL);
        setUpWebView(content);

        // Padding is computed once before setContentView and again on each orientation event, so
        // the frame follows the current display shape.
        calculatePadding(content);
        setContentView(content);

        // The listener fires on every sensor change, not only on a full rotation, and stays active
        // until dismiss disables it.
        mOrientationListener = new OrientationEventListener(getContext(), SensorManager.SENSOR_DELAY_UI) {
            @Override
            public void onOrientationChanged(int orientation) {
                calculatePadding(content);
            }
        };

        mOrientationListener.enable();

        // Loading starts only after the WebView has been created and added to the layout.
        requestToken();
    }

    @Override
    public void dismiss() {
        // Reached from the back button, from a parsed callback, or from a load error.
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
        }
    }

    /**
     * Расчитать размер отступов в диалоге в зависимости от размера дисплея и
     * его ориентации
     */
    private void calculatePadding(View content) {
        // Portrait (height greater than width) uses 5% of the width on every side, e.g. 1080x1920
        // gives 54 px. Otherwise it uses the height: a 1080-high landscape screen gives 54 px left
        // and right and 10 px top and bottom (10.8 truncated). A square display takes the
        // landscape branch.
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
     * Запросить токен для доступа к профилю Mail.ru в WebView
     */
    private void requestToken() {
        // response_type=token asks for the access token directly in the redirect URL, which
        // getAccessToken then parses; scope requests the stream and guestbook permissions.
        MCSUrl url = new MCSUrl(AUTHORIZE_URL);
        url.addParam("client_id", mClientId)
                .addParam("response_type", "token")
                .addParam("redirect_uri", CALLBACK_URL)
                .addParam("display", "mobile")
                .addParam("scope", "stream guestbook");
        mWebView.loadUrl(url.build());
    }

    private void getAccessToken(String redirectedUrl) {
        // If fromSuccessUrl yields a non-null object, the dismiss that follows reports success
        // with it.
        mAuthInfo = MCSMailRuAuthInfo.fromSuccessUrl(redirectedUrl);
        dismiss();
    }

    /**
     * Настроить WebView для авторизации на сайте Mail.ru
     */
    @SuppressLint("SetJavaScriptEnabled")
    private void setUpWebView(ViewGroup content) {
        mWebView = new WebView(getContext());
        mWebView.setVerticalScrollBarEnabled(false);
        mWebView.setHorizontalScrollBarEnabled(false);
        mWebView.setWebViewClient(new WebClient());
        // The login page needs JavaScript; password saving is turned off through the MCSUtils
        // helper.
        mWebView.getSettings().setJavaScriptEnabled(true);
        MCSUtils.setWebViewSavePassword(mWebView, false);
        mWebView.setLayoutParams(MATCH);
        content.addView(mWebView);
    }

    @SuppressWarnings("deprecation")
    static void clearCookie(Context context) {
        // createInstance must run before CookieSyncManager.getInstance is used. Each cookie for
        // the authorize domain is overwritten with an empty value rather than removed, e.g. "a=1;
        // b=2" becomes setCookie calls with "a=" and "b=". A null or empty cookie string leaves
        // everything as is.
        CookieSyncManager.createInstance(context);
        CookieManager cookieManager = CookieManager.getInstance();
        String cookies = cookieManager.getCookie(AUTHORIZE_DOMAIN);
        if (cookies != null && cookies.length() > 0) {
            String[] split = cookies.split(";");
            for (String s : split) {
                String[] name_val = s.split("=");
                String name = name_val[0].trim() + "=";
                cookieManager.setCookie(AUTHORIZE_DOMAIN, name);
            }
            CookieSyncManager.getInstance().sync();
        }
    }

    interface LoginListener {
        void onSuccess(MCSMailRuAuthInfo authInfo);

        void onError(MCSocialException error);
    }

    /**
     * Both shouldOverrideUrlLoading and onPageStarted can see the same callback URL, so
     * mCallbackProcessed makes sure it is handled only once.
     */
    private class WebClient extends WebViewClient {
        private boolean mCallbackProcessed;

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // Returning true stops the WebView from navigating to the callback URL itself.
            return checkCallbackUrl(view, url);
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            // onPageStarted also sees loads that do not go through shouldOverrideUrlLoading; on a
            // match the super call is skipped.
            if (!checkCallbackUrl(view, url)) {
                super.onPageStarted(view, url, favicon);
            }
        }

        private boolean checkCallbackUrl(WebView view, String url) {
            // After the first match, every later URL, including about:blank, passes through
            // untouched.
            if (mCallbackProcessed) return false;
            if (url.startsWith(CALLBACK_URL)) {
                mCallbackProcessed = true;
                // Loading a blank page replaces the callback page so it is never shown to the
                // user.
                view.loadUrl("about:blank");
                getAccessToken(url);
                return true;
            }
            return false;
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            // A load error ends the flow with an exception carrying the WebView error code and
            // description; auth info is cleared so dismiss reports failure.
            mError = new MCSocialException(errorCode, description);
            mAuthInfo = null;
            dismiss();
        }
    }
}
