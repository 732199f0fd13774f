/*
 * Runs an OAuth-style sign-in either in an embedded web view or in a custom-tab activity, and
 * delivers the outcome to an MRGSLoginCallback. The static entry points pack the app id, client
 * id, optional app name, a source tag and a LoginResultReceiver into a Bundle. The hosting UI
 * builds a controller from that Bundle, loads getUrl() and passes each navigation to
 * shouldOverrideUrlLoading. When a navigation reaches the success redirect, the query is checked
 * against this instance's random state and turned into MRGSAuthInfo or an MRGSError. That result
 * goes through the receiver with code LOGIN_RESULT, and cancel and error paths use the same route.
 */
package ru.pelraro.mrgservice.mygames;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.ResultReceiver;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.lang.ref.WeakReference;
import java.text.ParseException;
import java.util.Locale;

import ru.pelraro.mrgservice.MRGS;
import ru.pelraro.mrgservice.MRGSApplication;
import ru.pelraro.mrgservice.MRGSAuthenticationModule;
import ru.pelraro.mrgservice.MRGSError;
import ru.pelraro.mrgservice.MRGService;
import ru.pelraro.mrgservice.authentication.MRGSAuthInfo;
import ru.pelraro.mrgservice.authentication.MRGSAuthenticationNetwork;
import ru.pelraro.mrgservice.authentication.MRGSCredentials;
import ru.pelraro.mrgservice.authentication.MRGSLoginCallback;
import ru.pelraro.mrgservice.internal.Utility;
import ru.pelraro.mrgservice.internal.WebViewController;
import ru.pelraro.mrgservice.internal.WebViewInterface;
import ru.pelraro.mrgservice.mygames.ui.CustomTabMainActivity;
import ru.pelraro.mrgservice.utils.MRGSStringUtils;

public class MyGamesLoginController implements WebViewController {
    /**
     * Result code that every send uses and that LoginResultReceiver checks; the receiver ignores
     * any other code.
     */
    private static final int LOGIN_RESULT = 1233123;
    private static final String LOGIN_RESULT_RECEIVER_KEY = "LOGIN_RESULT_RECEIVER_KEY";
    private static final String LOGIN_RESPONSE_KEY = "LOGIN_RESPONSE";
    private static final String LOGIN_ERROR_KEY = "LOGIN_ERROR_KEY";
    private static final String CLIENT_ID_KEY = "CLIENT_ID_KEY";
    private static final String APP_NAME_KEY = "APP_NAME_KEY";
    private static final String APP_ID_KEY = "APP_ID_KEY";
    private static final String CLIENT_SOURCE_KEY = "CLIENT_SOURCE";
    private static final String CHROME_TABS_SOURCE = "CHROME_CUSTOM_TAB";
    private static final String WEB_VIEW_SOURCE = "WEB_VIEW";
    private static final String BASE_URL = "https://account.my.games/oauth2";
    /**
     * Filled with the MRGS host and the app id to form the redirect_uri sent in the authorization
     * URL.
     */
    private static final String BASE_REDIRECT = "https://%spub/mygamesauth.php?mrgs_id=%s";
    /**
     * The first placeholder is the scheme: HTTPS_SCHEME for the web view, or MY_GMS_SCHEME_PREFIX
     * plus the package name for custom tabs; the second is the MRGS host.
     */
    private static final String BASE_LOGIN_SUCCESS_REDIRECT = "%s://%spub/mygamesloginsuccess.php";
    private static final String MY_GMS_SCHEME_PREFIX = "mygms-";
    private static final String HTTPS_SCHEME = "https";

    /**
     * Held weakly so the controller does not keep its host UI alive; close() does nothing once the
     * host has been collected.
     */
    private final WeakReference<WebViewInterface> webView;

    private final ResultReceiver resultReceiver;
    private final String clientId;
    private final String appId;
    private final @Nullable String appName;
    private final String redirectUrl;
    private final String loginSuccessRedirect;
    private final String source;
    /**
     * Random value from 0 to Integer.MAX_VALUE, fixed for each controller instance, sent as the
     * state parameter and required to match in tryParseResult. saveStateToBundle does not store
     * it, so a controller rebuilt from that bundle sends and expects a new value.
     */
    private final String state = String.valueOf(MRGS.random(0, Integer.MAX_VALUE));

    /**
     * Reads the keys written by createLoginFragment, createChromeTabsLoginIntent or
     * saveStateToBundle. The Bundle must hold a ResultReceiver under LOGIN_RESULT_RECEIVER_KEY,
     * because every result path calls send on it.
     */
    public MyGamesLoginController(WebViewInterface webView, Bundle arguments) {
        this.webView = new WeakReference<>(webView);
        this.resultReceiver = arguments.getParcelable(LOGIN_RESULT_RECEIVER_KEY);
        this.clientId = arguments.getString(CLIENT_ID_KEY);
        this.appId = arguments.getString(APP_ID_KEY);
        this.appName = arguments.getString(APP_NAME_KEY, null);
        this.redirectUrl = String.format(BASE_REDIRECT, MRGService.getMRGSHost().getHost(), appId);
        // A Bundle without a source tag is treated as the web-view flow.
        this.source = arguments.getString(CLIENT_SOURCE_KEY, WEB_VIEW_SOURCE);
        // The success redirect differs only in scheme: plain https for the web view, and the
        // app-specific scheme otherwise.
        if (WEB_VIEW_SOURCE.equals(source)) {
            this.loginSuccessRedirect = String.format(BASE_LOGIN_SUCCESS_REDIRECT, HTTPS_SCHEME, MRGService.getMRGSHost().getHost());
        } else {
            this.loginSuccessRedirect = String.format(BASE_LOGIN_SUCCESS_REDIRECT,
                    MY_GMS_SCHEME_PREFIX + MRGService.getAppContext().getPackageName(),
                    MRGService.getMRGSHost().getHost());
        }
    }

    /**
     * If no custom-tab browser package is found, no activity starts and the callback gets the
     * no-package error at once.
     */
    public static void loginInChromeTabs(@NonNull Activity activity, @NonNull String appId,
                                         @NonNull String clientId, @NonNull MRGSLoginCallback callback) {
        Intent loginIntent = createChromeTabsLoginIntent(activity, appId,
                MRGSApplication.instance().getApplicationBundleName(), clientId, callback);
        if (loginIntent != null) {
            activity.startActivity(loginIntent);
        } else {
            callback.onError(MRGSAuthenticationModule.createNoChromePackageError());
        }
    }

    private static @Nullable Intent createChromeTabsLoginIntent(@NonNull Activity activity,
                                                                @NonNull String appId,
                                                                @Nullable String appName,
                                                                @NonNull String clientId,
                                                                @NonNull MRGSLoginCallback callback) {
        // An absent Optional becomes an empty string, so one emptiness check covers both a missing
        // and a blank package name.
        String chromePackage = MRGSMyGames.getInstance().getChromePackage().orElse("");
        if (MRGSStringUtils.isEmpty(chromePackage)) {
            return null;
        }
        Bundle arguments = new Bundle();
        arguments.putParcelable(LOGIN_RESULT_RECEIVER_KEY, new LoginResultReceiver(callback));
        arguments.putString(CustomTabMainActivity.EXTRA_CHROME_PACKAGE, chromePackage);
        arguments.putString(APP_ID_KEY, appId);
        arguments.putString(APP_NAME_KEY, appName);
        arguments.putString(CLIENT_ID_KEY, clientId);
        arguments.putString(CLIENT_SOURCE_KEY, CHROME_TABS_SOURCE);
        Intent intent = new Intent(activity, CustomTabMainActivity.class);
        intent.putExtra(CustomTabMainActivity.EXTRA_PARAMS, arguments);
        return intent;
    }

    /**
     * Shows the dialog fragment and returns; the callback fires later through the
     * LoginResultReceiver.
     */
    public static void loginInWebView(@NonNull Activity activity, @NonNull String appId,
                                      @NonNull String clientId, @NonNull MRGSLoginCallback callback) {
        MyGamesLoginFragment loginFragment = createLoginFragment(appId,
                MRGSApplication.instance().getApplicationBundleName(), clientId, callback);
        loginFragment.show(activity.getFragmentManager(), "MRGSMyGames");
    }

    private static @NonNull MyGamesLoginFragment createLoginFragment(@NonNull String appId,
                                                                     @Nullable String appName,
                                                                     @NonNull String clientId,
                                                                     @NonNull MRGSLoginCallback callback) {
        MyGamesLoginFragment loginFragment = new MyGamesLoginFragment();
        ResultReceiver resultReceiver = new LoginResultReceiver(callback);
        Bundle arguments = new Bundle();
        arguments.putParcelable(LOGIN_RESULT_RECEIVER_KEY, resultReceiver);
        arguments.putString(APP_ID_KEY, appId);
        arguments.putString(APP_NAME_KEY, appName);
        arguments.putString(CLIENT_ID_KEY, clientId);
        arguments.putString(CLIENT_SOURCE_KEY, WEB_VIEW_SOURCE);
        loginFragment.setArguments(arguments);
        return loginFragment;
    }

    /**
     * Returns true only for URLs that start with the success redirect, which keeps the web view
     * from loading them; any other URL returns false and loads normally. A ParseException becomes
     * error 55, and the result is sent before the host is closed.
     */
    @Override
    public boolean shouldOverrideUrlLoading(String url) {
        if (url.startsWith(loginSuccessRedirect)) {
            try {
                MRGSAuthInfo response = tryParseResult(url);
                sendLoginResultToReceiver(response);
            } catch (ParseException e) {
                sendLoginResultToReceiver(new MRGSError(55, e.getMessage()));
            }
            close();
            return true;
        }
        return false;
    }

    /**
     * Checks error, state, access_token, refresh_token and expires_in in that order, and the first
     * failure throws a ParseException whose message becomes the error text. For example,
     * expires_in=3600 with MRGS.timeUnix() at 1000 gives an expiry of 4600.
     */
    private MRGSAuthInfo tryParseResult(String url) throws ParseException {
        Bundle responseData = Utility.parseResponseUri(url);
        String error = responseData.getString("error");
        if (MRGSStringUtils.isNotEmpty(error)) {
            throw new ParseException(error, 0);
        }
        // This local shadows the field and is compared against this.state.
        String state = responseData.getString("state");
        if (MRGSStringUtils.isEmpty(state)) {
            throw new ParseException("Can not find state in response", 0);
        } else if (!state.equals(this.state)) {
            throw new ParseException(String.format(Locale.US, "State %s does not match original %s",
                    state, this.state), 0);
        }
        String accessToken = responseData.getString("access_token");
        if (MRGSStringUtils.isEmpty(accessToken)) {
            throw new ParseException("Can not find access token in response", 0);
        }
        String refreshToken = responseData.getString("refresh_token");
        if (MRGSStringUtils.isEmpty(refreshToken)) {
            throw new ParseException("Can not find refresh token in response", 0);
        }
        // A missing expires_in defaults to "0" and so fails the check below. A non-numeric value
        // throws NumberFormatException, which is not a ParseException and propagates out of
        // shouldOverrideUrlLoading.
        int expireTime = Integer.parseInt(responseData.getString("expires_in", "0"));
        if (expireTime <= 0) {
            throw new ParseException("Can not find expires_in in response", 0);
        }
        return new MRGSAuthInfo(MRGSAuthenticationNetwork.MRGSAuthenticationNetworkMyGames,
                accessToken, refreshToken, (MRGS.timeUnix() + expireTime));
    }

    @Override
    public String getUrl() {
        return createUrlPath();
    }

    /**
     * Reports a user cancel as error 51, the same code the receiver uses when a result carries no
     * payload.
     */
    @Override
    public void dismiss() {
        sendLoginResultToReceiver(new MRGSError(51, "User canceled login"));
    }

    /**
     * Writes the same keys the constructor reads, so a controller can be rebuilt from the bundle.
     * The source is always written as WEB_VIEW_SOURCE, so the rebuilt controller uses the https
     * success redirect.
     */
    @Override
    public void saveStateToBundle(Bundle bundle) {
        bundle.putString(APP_ID_KEY, appId);
        bundle.putString(APP_NAME_KEY, appName);
        bundle.putString(CLIENT_ID_KEY, clientId);
        bundle.putString(CLIENT_SOURCE_KEY, WEB_VIEW_SOURCE);
        bundle.putParcelable(LOGIN_RESULT_RECEIVER_KEY, resultReceiver);
    }

    /**
     * Package-private entry used by the fragment on an SSL error; it shares code 55 with parse
     * failures.
     */
    void dismissWithError(String message) {
        sendLoginResultToReceiver(new MRGSError(55, message));
    }

    private void close() {
        WebViewInterface webViewInterface = webView.get();
        if (webViewInterface != null) {
            webViewInterface.dismiss();
        }
    }

    /**
     * Overload chosen by the argument's static type. A null error sends an empty bundle, which the
     * receiver reports as a cancel (51).
     */
    private void sendLoginResultToReceiver(MRGSError response) {
        Bundle resultData = new Bundle();
        if (response != null) {
            resultData.putParcelable(LOGIN_ERROR_KEY, response);
        }
        resultReceiver.send(LOGIN_RESULT, resultData);
    }

    /**
     * A null MRGSAuthInfo likewise sends an empty bundle, which the receiver treats as a cancel.
     */
    private void sendLoginResultToReceiver(MRGSAuthInfo response) {
        Bundle resultData = new Bundle();
        if (response != null) {
            resultData.putParcelable(LOGIN_RESPONSE_KEY, response);
        }
        resultReceiver.send(LOGIN_RESULT, resultData);
    }

    /**
     * support_scheme is 1 for custom tabs and 0 otherwise. It is appended to the redirect before
     * encoding, so it becomes part of the redirect_uri value rather than a top-level parameter.
     * For example, clientId "abc" and state "42" give
     * "...?client_id=abc&response_type=code&redirect_uri=<encoded>&state=42". appName is appended
     * without encoding.
     */
    private String createUrlPath() {
        int supportScheme = CHROME_TABS_SOURCE.equals(source) ? 1 : 0;
        String path = String.format(Locale.US, "%s?client_id=%s&response_type=code&redirect_uri=%s&state=%s",
                BASE_URL, this.clientId, Utility.encodeUrl(redirectUrl + "&support_scheme=" + supportScheme), state);
        if (MRGSStringUtils.isNotEmpty(appName)) {
            path += "&client_name=" + appName;
        }
        return path;
    }

    /**
     * Being a ResultReceiver, it is Parcelable and can travel inside the Bundle or Intent extras.
     * Its Handler on the main looper makes the callback run on the main thread whichever thread
     * sends.
     */
    private static class LoginResultReceiver extends ResultReceiver {
        private final MRGSLoginCallback callback;

        LoginResultReceiver(MRGSLoginCallback callback) {
            super(new Handler(Looper.getMainLooper()));
            this.callback = callback;
        }

        @Override
        protected void onReceiveResult(int resultCode, Bundle resultData) {
            if (resultCode == LOGIN_RESULT) {
                MRGSAuthInfo authInfo = resultData.getParcelable(LOGIN_RESPONSE_KEY);
                // Credentials are built before the null check but are handed to the callback only
                // on success.
                MRGSCredentials credentials = new MRGSCredentials(MRGSAuthenticationNetwork.MRGSAuthenticationNetworkMyGames);
                credentials.setAuthInfo(authInfo);
                if (authInfo != null) {
                    callback.onSuccess(credentials);
                } else {
                    // No auth info: use the sent error if there is one, otherwise report a cancel.
                    MRGSError error = resultData.getParcelable(LOGIN_ERROR_KEY);
                    if (error != null) {
                        callback.onError(error);
                    } else {
                        callback.onError(new MRGSError(51, "User canceled login"));
                    }
                }
            }
        }
    }
}
