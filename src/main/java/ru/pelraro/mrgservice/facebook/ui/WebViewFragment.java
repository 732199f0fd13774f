/*
 * Shows a dialog hosting a WebView that loads a URL supplied by a WebViewController and passes
 * each navigation back to that controller. The controller is chosen in onAttach from the
 * DIALOG_TYPE entry of the fragment arguments, before onCreateView asks it for the URL, so the
 * arguments must be set before the fragment is attached. Each URL the WebView is about to load
 * goes to the controller's shouldOverrideUrlLoading. Pressing back tells the controller to report
 * cancellation and then dismisses the dialog.
 */
package ru.pelraro.mrgservice.facebook.ui;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.app.DialogFragment;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.ConsoleMessage;
import android.webkit.CookieManager;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.annotation.Nullable;

import ru.pelraro.mrgservice.MRGSLog;
import ru.pelraro.mrgservice.authentication.R;
import ru.pelraro.mrgservice.internal.WebViewController;
import ru.pelraro.mrgservice.internal.WebViewInterface;

public class WebViewFragment extends DialogFragment implements WebViewInterface {
    public static final String URL_SCHEME = "https";
    public static final String AUTHORITY = "m.facebook.com";
    public static final String GRAPH_VERSION = "v6.0";
    public static final String DIALOGPATH = "dialog/";
    public static final String WEB_DIALOG_BASE_URL = URL_SCHEME + "://" + AUTHORITY + "/" + DIALOGPATH;

    public static final String DIALOG_TYPE_KEY = "DIALOG_TYPE";

    public static final String LOGIN_DIALOG = "LOGIN";
    public static final String GAME_REQUEST_DIALOG = "REQUEST";
    public static final String SHARE_REQUEST_DIALOG = "SHARE";

    private WebView webView;

    private WebViewController webViewController;


    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Built on each attach from the arguments, which must be non-null and carry the keys the
        // chosen controller needs.
        webViewController = createController(getArguments());
    }

    @Nullable
    @Override
    public View onCreateView(final LayoutInflater inflater, @Nullable final ViewGroup container, final Bundle savedInstanceState) {
        final View loginView = inflater.inflate(R.layout.login_fragment, container);
        webView = loginView.findViewById(R.id.webview);
        setupWebView();
        // The controller already exists here because onAttach runs before onCreateView.
        final String url = webViewController.getUrl();
        webView.loadUrl(url);
        return loginView;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // A plain Dialog in the login theme whose back handling is overridden so cancellation
        // reaches the controller.
        return new Dialog(getActivity(), R.style.LoginFragmentTheme) {
            @Override
            public void onBackPressed() {
                // The controller reports cancellation to its receiver first, and only then is the
                // fragment dismissed.
                webViewController.dismiss();
                dismiss();
            }
        };
    }

    private WebViewController createController(Bundle bundle) {
        // A missing or unknown dialog type falls through to GameRequestController.
        final String dialog_type = bundle.getString(DIALOG_TYPE_KEY);

        if (LOGIN_DIALOG.equals(dialog_type)) {
            return new LoginController(WebViewFragment.this, LoginController.WEB_VIEW_SOURCE, bundle);
        } else if (SHARE_REQUEST_DIALOG.equals(dialog_type)) {
            return new ShareController(WebViewFragment.this, bundle);
        } else {
            return new GameRequestController(WebViewFragment.this, LoginController.WEB_VIEW_SOURCE, bundle);
        }
    }

    @SuppressLint("SetJavaScriptEnabled")
    private void setupWebView() {
        //noinspection deprecation
        CookieManager.setAcceptFileSchemeCookies(true);

        // Cookies are enabled so the dialog pages can keep their session inside the WebView.
        CookieManager.getInstance().setAcceptCookie(true);

        // setAcceptThirdPartyCookies exists only from API 21, hence the version check.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
        }

        webView.setWebViewClient(new LoginWebClient());

        webView.setWebChromeClient(new LoginWebChromeClient());
        webView.setVerticalScrollBarEnabled(true);
        webView.setHorizontalScrollBarEnabled(false);

        final WebSettings webSettings = webView.getSettings();

        // JavaScript and DOM storage are both turned on for the loaded dialog pages.
        webSettings.setJavaScriptEnabled(true);
        webSettings.setDomStorageEnabled(true);
        webSettings.setMinimumFontSize(1);
        webSettings.setMinimumLogicalFontSize(1);

        // setSafeBrowsingEnabled exists only from API 26.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            webSettings.setSafeBrowsingEnabled(false);
        }
    }

    private static class LoginWebChromeClient extends WebChromeClient {
        @Override
        public boolean onConsoleMessage(ConsoleMessage consoleMessage) {
            // Forwards page console output to the verbose log, formatted as level, then a dash,
            // then message.
            MRGSLog.vp("MRGSFacebookLogin Console " + String.format("%s - %s", consoleMessage.messageLevel(), consoleMessage.message()));

            return super.onConsoleMessage(consoleMessage);
        }
    }

    private class LoginWebClient extends WebViewClient {
        @Override
        @SuppressWarnings("deprecation")
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // The controller's answer decides the outcome: true stops the WebView from loading the
            // URL, false lets it proceed.
            return webViewController.shouldOverrideUrlLoading(url);
        }
    }
}
