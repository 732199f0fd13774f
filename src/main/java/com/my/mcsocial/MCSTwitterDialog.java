/*
 * Signs a user in to Twitter with OAuth 1.0a inside a dialog. onCreate builds the WebView and
 * requestToken() fetches a request token in the background, then loads its authentication page.
 * WebClient catches the redirect to the callback URL, and accessToken() exchanges the verifier in
 * the background. Every ending goes through dismiss(), which reports success, the stored error, or
 * a user cancel to the listener. The background threads get back to the UI thread through
 * mHandler.
 */
package com.my.mcsocial;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.Window;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import twitter4j.Twitter;
import twitter4j.TwitterException;
import twitter4j.TwitterFactory;
import twitter4j.auth.RequestToken;
import twitter4j.conf.ConfigurationBuilder;

/**
 * Dialog for the Twitter OAuth 1.0a sign-in: request token, authorization in a WebView, access token
 */
class MCSTwitterDialog extends Dialog {

    interface LoginListener {
        void onSuccess(MCSTwitterAuthInfo authInfo);

        void onError(MCSocialException e);
    }

    private final String mCallbackUrl;
    private final Twitter mTwitter;
    private final Handler mHandler;

    private LoginListener mListener;
    private MCSTwitterAuthInfo mAuthInfo;
    private MCSocialException mError;
    private RequestToken mRequestToken;
    private WebView mWebView;

    MCSTwitterDialog(Activity context, String consumerKey, String consumerSecret, String callbackUrl) {
        super(context, android.R.style.Theme_Translucent_NoTitleBar);
        mCallbackUrl = callbackUrl;
        mTwitter = new TwitterFactory(new ConfigurationBuilder()
                .setOAuthConsumerKey(consumerKey)
                .setOAuthConsumerSecret(consumerSecret)
                .build()).getInstance();
        // This is the main-thread handler that the background steps use for WebView calls and for
        // dismiss().
        mHandler = new Handler(context.getMainLooper());
    }

    MCSTwitterDialog setListener(LoginListener listener) {
        mListener = listener;
        return this;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The title feature is requested before setContentView, which Android requires.
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        mWebView = new WebView(getContext());
        mWebView.setWebViewClient(new WebClient());
        mWebView.getSettings().setJavaScriptEnabled(true);
        MCSUtils.setWebViewSavePassword(mWebView, false);
        Point size = MCSUtils.getDisplaySize(getWindow().getWindowManager().getDefaultDisplay());
        // The WebView is inset by 5% of the smaller display side, so a 1080x1920 display gives 54
        // px on each edge.
        int padding = (int) (0.05 * Math.min(size.x, size.y));
        mWebView.setPadding(padding, padding, padding, padding);
        setContentView(mWebView);

        // Started only after mWebView exists, because the posted load uses it.
        requestToken();
    }

    @Override
    public void dismiss() {
        super.dismiss();
        mWebView.stopLoading();
        // the listener hears the outcome once
        LoginListener listener = mListener;
        mListener = null;
        if (listener != null) {
            if (mAuthInfo != null) {
                listener.onSuccess(mAuthInfo);
            } else {
                // With neither a result nor an error, for example after the back key or a denied
                // authorization, the outcome is reported as a user cancel.
                listener.onError(mError != null ? mError : new MCSUserCancelException());
            }
        }
    }

    /* First step: a request token, whose authentication page the user sees */
    private void requestToken() {
        MCSThreadUtil.invokeInBackground(new Runnable() {
            @Override
            public void run() {
                try {
                    // getOAuthRequestToken blocks on the network, which is why this runs on the
                    // pool. The WebView is then loaded through mHandler on the main thread.
                    mRequestToken = mTwitter.getOAuthRequestToken(mCallbackUrl);
                    mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            mWebView.loadUrl(mRequestToken.getAuthenticationURL());
                        }
                    });
                } catch (TwitterException e) {
                    dismissWithError(e);
                }
            }
        });
    }

    /* Second step: the verifier from the callback URL is exchanged for the access token */
    private void accessToken(String callbackUrl) {
        final String verifier = Uri.parse(callbackUrl).getQueryParameter("oauth_verifier");
        if (verifier == null) { // "denied"
            dismiss();
            return;
        }
        MCSThreadUtil.invokeInBackground(new Runnable() {
            @Override
            public void run() {
                try {
                    // A successful exchange passes null, which skips the error and only dismisses
                    // the dialog on the main thread.
                    mAuthInfo = MCSTwitterAuthInfo.fromAccessToken(mTwitter.getOAuthAccessToken(mRequestToken, verifier));
                    dismissWithError(null);
                } catch (TwitterException e) {
                    dismissWithError(e);
                }
            }
        });
    }

    private void dismissWithError(TwitterException e) {
        if (e != null) {
            MCSLog.error("Fail to sign in to Twitter", e);
            mError = MCSocialException.fromTwitter(e);
        }
        // Callers run on background threads, so dismiss() is always posted to the main thread.
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                dismiss();
            }
        });
    }

    private class WebClient extends WebViewClient {
        /**
         * Both shouldOverrideUrlLoading and onPageStarted can see the same callback URL, and this
         * flag makes sure the token exchange starts once.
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
            // The URL is matched by prefix, because the callback carries its query parameters
            // after mCallbackUrl.
            final boolean result = !mCallbackProcessed && url.startsWith(mCallbackUrl);
            if (result) {
                mCallbackProcessed = true;
                // The WebView is switched to a blank page so that the callback URL is not shown.
                view.loadUrl("about:blank");
                accessToken(url);
            }
            return result;
        }

        @Override
        @SuppressWarnings("deprecation")
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            // Any page load error ends the sign-in and reports the WebView's error code and
            // description.
            mError = new MCSocialException(errorCode, description);
            dismiss();
        }
    }
}
