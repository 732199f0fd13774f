/*
 * Hosts the web-view sign-in in a dialog fragment. The fragment builds a MyGamesLoginController
 * from its arguments on attach, configures cookies and settings on the WebView, loads the
 * controller's URL and hands every navigation to the controller. Back press and SSL errors report
 * to the controller and then close the dialog, and a loader view shows while pages load.
 */
package ru.pelraro.mrgservice.mygames;

import android.app.Activity;
import android.app.Dialog;
import android.app.DialogFragment;
import android.graphics.Bitmap;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.ConsoleMessage;
import android.webkit.CookieManager;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.annotation.Nullable;

import ru.pelraro.mrgservice.MRGSLog;
import ru.pelraro.mrgservice.authentication.R;
import ru.pelraro.mrgservice.internal.WebViewInterface;

public class MyGamesLoginFragment extends DialogFragment implements WebViewInterface {
    private MyGamesLoginController loginController;

    private WebView webView;

    private View loaderView;

    /**
     * The controller is created here so it exists before onCreateView asks it for the URL; each
     * attach builds a new one from the same arguments.
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        loginController = createController(getArguments());
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, Bundle savedInstanceState) {
        View layout = inflater.inflate(R.layout.login_fragment, container);
        webView = layout.findViewById(R.id.webview);
        loaderView = layout.findViewById(R.id.loader);
        setupWebView();
        webView.loadUrl(loginController.getUrl());
        return layout;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Overrides back so that a cancel result (error 51) is sent before closing; the plain back
        // behaviour would close the dialog without ever notifying the receiver.
        return new Dialog(getActivity(), R.style.LoginFragmentTheme) {
            @Override
            public void onBackPressed() {
                loginController.dismiss();
                dismiss();
            }
        };
    }

    private MyGamesLoginController createController(Bundle arguments) {
        return new MyGamesLoginController(this, arguments);
    }

    private void setupWebView() {
        // Third-party cookies are enabled only on API 21 and up, where the setter exists, and the
        // safe-browsing setting only on API 26 and up.
        CookieManager.setAcceptFileSchemeCookies(true);
        CookieManager.getInstance().setAcceptCookie(true);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
        }
        webView.setWebViewClient(new LoginWebClient());
        webView.setWebChromeClient(new LoginWebChromeClient());
        webView.setVerticalScrollBarEnabled(true);
        webView.setHorizontalScrollBarEnabled(false);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setDomStorageEnabled(true);
        webView.getSettings().setMinimumFontSize(1);
        webView.getSettings().setMinimumLogicalFontSize(1);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            webView.getSettings().setSafeBrowsingEnabled(false);
        }
    }

    /**
     * Forwards page console output to the verbose MRGS log with its level.
     */
    private static class LoginWebChromeClient extends WebChromeClient {
        @Override
        public boolean onConsoleMessage(ConsoleMessage consoleMessage) {
            MRGSLog.vp("MRGSMyGames Console " + String.format("%s - %s",
                    consoleMessage.messageLevel(), consoleMessage.message()));
            return super.onConsoleMessage(consoleMessage);
        }
    }

    /**
     * Inner rather than static so it can reach loginController, loaderView and the fragment's
     * dismiss().
     */
    private class LoginWebClient extends WebViewClient {
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            return loginController.shouldOverrideUrlLoading(url);
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            loaderView.setVisibility(View.VISIBLE);
            super.onPageStarted(view, url, favicon);
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            loaderView.setVisibility(View.GONE);
            super.onPageFinished(view, url);
        }

        /**
         * The superclass default cancels the load. The controller then reports error 55 with the
         * primary SSL error code when one is given, and the dialog closes. The null check skips
         * this if the controller was never created.
         */
        @Override
        public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
            super.onReceivedSslError(view, handler, error);
            if (loginController != null) {
                String message = error != null ? "ssl error with code: " + error.getPrimaryError() : "ssl error";
                loginController.dismissWithError(message);
                dismiss();
            }
        }
    }
}
