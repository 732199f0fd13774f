/*
 * Builds an OAuth dialog URL for login and turns the redirect back to the callback URL into a
 * result for the caller's FacebookLogin callback. The static entry points wrap the callback in a
 * LoginResultReceiver and pass it in a Bundle, either to a WebViewFragment or through an Intent to
 * CustomTabMainActivity. The controller built from that Bundle later sends a LoginResponse, or an
 * empty Bundle on cancel, back through the same receiver. The receiver posts to the main looper,
 * so the callback runs on the main thread.
 */
package ru.pelraro.mrgservice.facebook.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.ResultReceiver;

import java.io.UnsupportedEncodingException;
import java.lang.ref.WeakReference;
import java.net.URLEncoder;
import java.util.Locale;

import ru.pelraro.mrgservice.MRGS;
import ru.pelraro.mrgservice.MRGSAuthenticationModule;
import ru.pelraro.mrgservice.MRGSError;
import ru.pelraro.mrgservice.MRGSLog;
import ru.pelraro.mrgservice.MRGService;
import ru.pelraro.mrgservice.facebook.MRGSFacebook;
import ru.pelraro.mrgservice.facebook.data.FacebookLogin;
import ru.pelraro.mrgservice.facebook.data.LoginResponse;
import ru.pelraro.mrgservice.internal.Utility;
import ru.pelraro.mrgservice.internal.WebViewController;
import ru.pelraro.mrgservice.internal.WebViewInterface;
import ru.pelraro.mrgservice.utils.MRGSStringUtils;
import ru.pelraro.mrgservice.utils.optional.Optional;

public class LoginController implements WebViewController {
    /**
     * Source tags passed to the constructor; they choose the form of the callback URL and are
     * copied into each LoginResponse.
     */
    public static final String WEB_VIEW_SOURCE = "WEB_VIEW";
    public static final String CHROME_TABS_SOURCE = "CHROME_CUSTOM_TAB";

    /**
     * The two placeholders take the app id and the URL-encoded callback URL; scope, cbt and state
     * are appended afterwards in the constructor.
     */
    private static final String LOGIN_PATH = "oauth?client_id=%s&auth_type=rerequest&sdk=ios&display=touch&response_type=token&redirect_uri=%s";
    private static final String LOGIN_RESPONSE_KEY = "LOGIN_RESPONSE";
    /**
     * Result code shared by sender and receiver; onReceiveResult ignores any other code.
     */
    private static final int LOGIN_RESULT = 1233123;
    private static final String LOGIN_RESULT_RECEIVER_KEY = "LOGIN_RESULT_RECEIVER_KEY";

    private final String callbackUrl;

    private final String authUrl;
    private final ResultReceiver resultReceiver;
    private final WeakReference<WebViewInterface> loginFragmentWeakRef;
    private final String source;

    /**
     * Random value made once per controller, appended as the state parameter and handed to
     * LoginResponse together with the redirect URL.
     */
    private String state;

    public static void loginInWebView(Activity activity, final FacebookLogin callback) {
        MRGSLog.vp("MRGSFacebook LoginController loginInWebView");

        // The fragment's arguments carry the receiver, and WebViewFragment builds a
        // LoginController from them when attached.
        final WebViewFragment fragment = createLoginFragment(callback);
        fragment.show(activity.getFragmentManager(), "MRGSFacebook");
    }

    public static void loginInChromeTabs(Activity activity, final FacebookLogin callback) {
        MRGSLog.vp("MRGSFacebook LoginController loginInChromeTabs");

        // The Intent is empty when no browser package is configured, and the callback then gets an
        // error at once, so it is answered in both branches.
        final Optional<Intent> optionalIntent = createChromeTabsLoginIntent(activity, callback);
        if (optionalIntent.isPresent()) {
            activity.startActivity(optionalIntent.get());
        } else {
            callback.onError(MRGSAuthenticationModule.createNoChromePackageError());  /// emulate answer
        }
    }

    // Actually package local, used by factory
    LoginController(WebViewInterface loginFragment, String src, Bundle params) {
        loginFragmentWeakRef = new WeakReference<>(loginFragment);

        // The WebView flow redirects to a URL derived from the app id; any other source gets a URL
        // built from the app's package name.
        if (WEB_VIEW_SOURCE.equals(src)) {
            callbackUrl = Utility.getRedirectUrl(MRGSFacebook.getInstance().getAppSettings().getAppId());
        } else {
            callbackUrl = Utility.getActionViewUrl(MRGService.getAppContext().getPackageName());
        }

        String authString = String.format(Locale.US, LOGIN_PATH, MRGSFacebook.getInstance().getAppSettings().getAppId(), Utility.encodeUrl(callbackUrl));

        try {
            // Scope is added only when permissions exist, joined with commas and UTF-8 encoded, so
            // email and public_profile become scope=email%2Cpublic_profile.
            if (MRGSFacebook.getInstance().getAppSettings().getPermissions().size() > 0) {
                authString += "&scope=" + URLEncoder.encode(MRGSStringUtils.join(MRGSFacebook.getInstance().getAppSettings().getPermissions(), ","), "UTF-8");
            }

            // The current time in milliseconds makes each generated URL distinct.
            authString += "&cbt=" + System.currentTimeMillis();

            state = String.valueOf(MRGS.random(0, Integer.MAX_VALUE));
            authString += "&state=" + state;
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        authUrl = WebViewFragment.WEB_DIALOG_BASE_URL + authString;
        // Results can only be delivered to this receiver, so it is read from the same Bundle the
        // fragment was created with.
        resultReceiver = params.getParcelable(LOGIN_RESULT_RECEIVER_KEY);
        source = src;
    }

    @Override
    public String getUrl() {
        return authUrl;
    }

    /**
     * Any URL not starting with callbackUrl returns false so the WebView loads it normally. A
     * redirect such as callbackUrl followed by a token fragment is intercepted, and the whole URL
     * goes to LoginResponse.
     */
    @Override
    public boolean shouldOverrideUrlLoading(String url) {
        if (!url.startsWith(callbackUrl)) {
            return false;
        }

        // The result is sent first, and only then is the view dismissed, if it still exists.
        sendLoginResultToReceiver(new LoginResponse(url, source, state));
        close();

        return true;
    }

    /**
     * The view is held weakly and may already be gone, in which case there is nothing to dismiss.
     */
    private void close() {
        final WebViewInterface webViewInterface = loginFragmentWeakRef.get();

        if (webViewInterface != null) {
            webViewInterface.dismiss();
        }
    }

    /**
     * Sending null yields an empty Bundle, which the receiver reports as a user cancellation with
     * code 51.
     */
    @Override
    public void dismiss() {
        sendLoginResultToReceiver(null);
    }

    /**
     * Writes the same keys the constructor and WebViewFragment.createController read, so a
     * recreated fragment gets a controller wired to the original receiver.
     */
    @Override
    public void saveStateToBundle(Bundle bundle) {
        bundle.putParcelable(LOGIN_RESULT_RECEIVER_KEY, resultReceiver);
        bundle.putString(WebViewFragment.DIALOG_TYPE_KEY, WebViewFragment.LOGIN_DIALOG);
    }

    private static WebViewFragment createLoginFragment(FacebookLogin callback) {
        final WebViewFragment fragment = new WebViewFragment();

        final LoginResultReceiver loginResultReceiver = new LoginResultReceiver(callback);


        Bundle bundle = new Bundle();
        bundle.putParcelable(LOGIN_RESULT_RECEIVER_KEY, loginResultReceiver);
        bundle.putString(WebViewFragment.DIALOG_TYPE_KEY, WebViewFragment.LOGIN_DIALOG);
        fragment.setArguments(bundle);

        return fragment;
    }

    /**
     * The browser package is the only precondition; the login parameters are nested in one Bundle
     * under EXTRA_PARAMS.
     */
    private static Optional<Intent> createChromeTabsLoginIntent(Activity activity, FacebookLogin callback) {
        final String packageName = MRGSFacebook.getInstance().getChromePackage().orElse("");
        if (MRGSStringUtils.isEmpty(packageName)) {
            return Optional.empty();
        }

        final LoginResultReceiver loginResultReceiver = new LoginResultReceiver(callback);

        Bundle bundle = new Bundle();
        bundle.putParcelable(LOGIN_RESULT_RECEIVER_KEY, loginResultReceiver);
        bundle.putString(CustomTabMainActivity.EXTRA_CHROME_PACKAGE, packageName);
        bundle.putString(WebViewFragment.DIALOG_TYPE_KEY, WebViewFragment.LOGIN_DIALOG);

        final Intent intent = new Intent(activity, CustomTabMainActivity.class);
        intent.putExtra(CustomTabMainActivity.EXTRA_PARAMS, bundle);

        return Optional.of(intent);
    }

    /**
     * Turns the Bundle sent by sendLoginResultToReceiver back into callback calls on the main
     * thread.
     */
    private static class LoginResultReceiver extends ResultReceiver {

        private final FacebookLogin callback;

        LoginResultReceiver(FacebookLogin callback) {
            super(new Handler(Looper.getMainLooper()));
            this.callback = callback;
        }

        @Override
        protected void onReceiveResult(int resultCode, Bundle resultData) {
            switch (resultCode) {
                case LoginController.LOGIN_RESULT:
                    LoginResponse response = resultData.getParcelable(LoginController.LOGIN_RESPONSE_KEY);

                    // A missing response means the Bundle came from dismiss.
                    if (response != null) {
                        if (response.isError()) {
                            // If the response is an error but carries no MRGSError, a generic one
                            // with code -1 is used.
                            callback.onError(response.getError().orElse(new MRGSError(-1, "login empty error")));
                        } else {
                            callback.onSuccess(response.getToken());
                        }
                    } else {
                        callback.onError(new MRGSError(51, "User canceled login"));
                    }
                    break;
            }
        }
    }

    /**
     * The response key is left out on null, and the receiver reads that absence as cancellation.
     */
    private void sendLoginResultToReceiver(LoginResponse response) {
        final Bundle resultBundle = new Bundle();
        if (response != null) {
            resultBundle.putParcelable(LoginController.LOGIN_RESPONSE_KEY, response);
        }
        resultReceiver.send(LoginController.LOGIN_RESULT, resultBundle);
    }
}
