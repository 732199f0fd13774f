/*
 * Drives a game-request dialog. It builds the apprequests dialog URL with an optional message,
 * title, recipients and filter, watches loaded URLs for the redirect to its callback URL, and
 * turns that redirect into a recipients list or an MRGSError. Results travel through a
 * ResultReceiver carried in the arguments, so the controller can live in a WebViewFragment or in
 * CustomTabMainActivity while GameRequestResultReceiver delivers to the caller's callback on the
 * main thread. The static launchers pack the inputs under the same keys that the constructor and
 * saveStateToBundle use, and dismiss reports a cancel when no redirect was handled.
 */
package ru.pelraro.mrgservice.facebook.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.ResultReceiver;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import ru.pelraro.mrgservice.MRGSAuthenticationModule;
import ru.pelraro.mrgservice.MRGSError;
import ru.pelraro.mrgservice.MRGSLog;
import ru.pelraro.mrgservice.MRGService;
import ru.pelraro.mrgservice.facebook.MRGSFacebook;
import ru.pelraro.mrgservice.internal.Utility;
import ru.pelraro.mrgservice.internal.WebViewController;
import ru.pelraro.mrgservice.internal.WebViewInterface;
import ru.pelraro.mrgservice.social.MRGSSocial;
import ru.pelraro.mrgservice.utils.MRGSPair;
import ru.pelraro.mrgservice.utils.MRGSStringUtils;
import ru.pelraro.mrgservice.utils.optional.Optional;

public class GameRequestController implements WebViewController {

    private static final String RESULT_RECEIVER_KEY = "RESULT_RECEIVER_KEY";
    private static final String NOT_IN_GAME = "NOT_IN_GAME";
    private static final String MESSAGE_KEY = "MESSAGE";
    private static final String TITLE_KEY = "TITLE";
    private static final String FRIENDS_LIST_KEY = "FRIENDS";
    private static final String RESPONSE_KEY = "RESPONSE_KEY";

    private static final String RESPONSE_ERROR = "RESPONSE_ERROR";

    private static final String APP_REQUESTS_PATH = "apprequests?app_id=%s&redirect_uri=%s";

    /**
     * This result code is shared by sendResultToReceiver and GameRequestResultReceiver, and the
     * receiver ignores results sent with any other code.
     */
    private static final int WEB_VIEW_RESULT = 1233123;

    private final String filters = "app_non_users";
    private final String callbackUrl;
    private final String requestUrl;
    private final ArrayList<String> to = new ArrayList<>();
    private final boolean notInGame;
    private final ResultReceiver resultReceiver;
    private final WeakReference<WebViewInterface> webViewFragmentWeakReference;

    /**
     * Set once the callback redirect is seen. It suppresses the cancel error in dismiss and stays
     * true, so later calls to shouldOverrideUrlLoading also return true.
     */
    private boolean handledRedirect;
    private String message;
    private String title;

    GameRequestController(WebViewInterface fragment, String presentation, Bundle arguments) {
        webViewFragmentWeakReference = new WeakReference<>(fragment);
        // The callback URL depends on the presentation. The web view source uses the redirect URL
        // built from the app id, while any other source, such as CHROME_TABS_SOURCE, uses an
        // action-view URL built from the package name.
        if (LoginController.WEB_VIEW_SOURCE.equals(presentation)) {
            this.callbackUrl = Utility.getRedirectUrl(MRGSFacebook.getInstance().getAppSettings().getAppId());
        } else {
            this.callbackUrl = Utility.getActionViewUrl(MRGService.getAppContext().getPackageName());
        }
        MRGSLog.vp("MRGSFacebook GameRequestController callbackUrl: " + callbackUrl);
        this.requestUrl = "https://m.facebook.com/dialog/" + String.format(Locale.US, APP_REQUESTS_PATH,
                MRGSFacebook.getInstance().getAppSettings().getAppId(), Utility.encodeUrl(callbackUrl));
        MRGSLog.vp("MRGSFacebook GameRequestController requestUrl: " + requestUrl);
        // Missing keys give a false flag, an empty message and title, and a null friends list,
        // which leaves the recipients empty.
        resultReceiver = arguments.getParcelable(RESULT_RECEIVER_KEY);
        notInGame = arguments.getBoolean(NOT_IN_GAME);
        setMessage(arguments.getString(MESSAGE_KEY, ""));
        setTitle(arguments.getString(TITLE_KEY, ""));
        setFriendsList(arguments.getStringArrayList(FRIENDS_LIST_KEY));
    }

    public static void requestWithWebView(Activity activity,
                                          String title,
                                          String message,
                                          boolean notInGame,
                                          List<String> friends,
                                          MRGSSocial.GameRequestResultCallback callback) {
        MRGSLog.vp("MRGSFacebook requestWithWebView");
        createGameRequestFragment(title, message, notInGame, friends, callback)
                .show(activity.getFragmentManager(), "MRGSFacebook");
    }

    public static void requestWithChromeTabs(Activity activity,
                                             String title,
                                             String message,
                                             boolean notInGame,
                                             List<String> friends,
                                             MRGSSocial.GameRequestResultCallback callback) {
        MRGSLog.vp("MRGSFacebook requestWithChromeTabs");
        Optional<Intent> intentOptional = createGameRequestIntent(activity, title, message, notInGame, friends, callback);
        // With no browser package for Custom Tabs, the callback gets the error from
        // createNoChromePackageError at once and no activity is started.
        if (intentOptional.isPresent()) {
            activity.startActivity(intentOptional.get());
        } else {
            callback.onError(MRGSAuthenticationModule.createNoChromePackageError());
        }
    }

    private static class GameRequestResultReceiver extends ResultReceiver {
        private final MRGSSocial.GameRequestResultCallback callback;

        GameRequestResultReceiver(MRGSSocial.GameRequestResultCallback callback) {
            // Binding to the main Looper makes onReceiveResult, and so the caller's callback, run
            // on the main thread.
            super(new Handler(Looper.getMainLooper()));
            this.callback = callback;
        }

        @Override
        protected void onReceiveResult(int resultCode, Bundle resultData) {
            if (resultCode == WEB_VIEW_RESULT) {
                // An error takes precedence. Without one the users list is passed on, and that
                // list is null if the bundle lacked it.
                MRGSError error = resultData.getParcelable(RESPONSE_ERROR);
                if (error != null) {
                    callback.onError(error);
                } else {
                    final ArrayList<String> users = resultData.getStringArrayList(RESPONSE_KEY);
                    callback.onSuccess(users);
                }
            }
        }
    }

    /**
     * A null list keeps the current recipients. A non-null list replaces them, so an empty list
     * clears them.
     */
    public void setFriendsList(List<String> friendsList) {
        if (friendsList != null) {
            to.clear();
            to.addAll(friendsList);
        }
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    @Override
    public boolean shouldOverrideUrlLoading(String url) {
        // Only URLs starting with the callback URL are handled. Each one sends one result and then
        // dismisses the hosting view, if it is still referenced.
        if (url.startsWith(callbackUrl)) {
            MRGSPair<ArrayList<String>, MRGSError> responseData = tryParseResponse(url);
            sendResultToReceiver(responseData.first, responseData.second);
            handledRedirect = true;
            close();
        }
        return handledRedirect;
    }

    @Override
    public String getUrl() {
        // Parameters are appended only when they are set. For message "Hi", an empty title,
        // recipients ["1","2"] and notInGame, the suffix is &message=Hi, then &to= with the
        // encoded "1,2", then &filters=app_non_users.
        StringBuilder builder = new StringBuilder(requestUrl);

        if (!MRGSStringUtils.isEmpty(message)) {
            builder.append("&message=").append(Utility.encodeUrl(message));
        }

        if (!MRGSStringUtils.isEmpty(title)) {
            builder.append("&title=").append(Utility.encodeUrl(title));
        }

        if (!to.isEmpty()) {
            String toString = MRGSStringUtils.join(to, ",");
            builder.append("&to=").append(Utility.encodeUrl(toString));
        }

        if (notInGame) {
            builder.append("&filters=").append(filters);
        }

        return builder.toString();
    }

    private void close() {
        // The host is held weakly so the controller does not keep a finished fragment or activity
        // alive. If the host has been collected, there is nothing to close.
        WebViewInterface fragment = webViewFragmentWeakReference.get();
        if (fragment != null) {
            fragment.dismiss();
        }
    }

    @Override
    public void dismiss() {
        // Called when the host goes away. If no redirect was handled, the caller gets MRGSError 51
        // "User canceled".
        if (!handledRedirect) {
            sendResultToReceiver(null, new MRGSError(51, "User canceled"));
        }
    }

    @Override
    public void saveStateToBundle(Bundle bundle) {
        bundle.putParcelable(RESULT_RECEIVER_KEY, resultReceiver);
        // The dialog type lets CustomTabMainActivity.createController pick this class again on
        // recreation, where it is rebuilt with CHROME_TABS_SOURCE.
        bundle.putString(WebViewFragment.DIALOG_TYPE_KEY, WebViewFragment.GAME_REQUEST_DIALOG);
        bundle.putBoolean(NOT_IN_GAME, notInGame);
        bundle.putString(MESSAGE_KEY, message);
        bundle.putString(TITLE_KEY, title);
        bundle.putStringArrayList(FRIENDS_LIST_KEY, to);
    }

    private MRGSPair<ArrayList<String>, MRGSError> tryParseResponse(String url) {
        // Checks run in order: a "to" list means success, then a non-empty error_message becomes a
        // decoded server error, and otherwise a generic parsing error is returned. The local list
        // shadows the recipients field.
        Bundle responseParams = Utility.parseResponseUri(url);
        ArrayList<String> to = responseParams.getStringArrayList("to");
        if (to != null) {
            return new MRGSPair<>(to, null);
        }

        String errorMessage = responseParams.getString("error_message", "");
        if (!MRGSStringUtils.isEmpty(errorMessage)) {
            MRGSError serverError = new MRGSError(55, Utility.decodeUrl(errorMessage));
            return new MRGSPair<>(null, serverError);
        }

        String message = "Can not get users list";
        MRGSError parsingError = new MRGSError(55, message);
        return new MRGSPair<>(null, parsingError);
    }

    private void sendResultToReceiver(ArrayList<String> usersList, MRGSError error) {
        // The error and the list are stored only when they are non-null, and the receiver checks
        // the error first.
        final Bundle resultData = new Bundle();

        if (error != null) {
            resultData.putParcelable(RESPONSE_ERROR, error);
        }

        if (usersList != null) {
            resultData.putStringArrayList(RESPONSE_KEY, usersList);
        }

        // resultReceiver is the one read from the arguments or saved state, so the result reaches
        // whichever receiver the launcher packed.
        resultReceiver.send(WEB_VIEW_RESULT, resultData);
    }

    private static WebViewFragment createGameRequestFragment(String title,
                                                             String message,
                                                             boolean notInGame,
                                                             List<String> to,
                                                             MRGSSocial.GameRequestResultCallback callback) {
        WebViewFragment fragment = new WebViewFragment();
        GameRequestResultReceiver resultReceiver = new GameRequestResultReceiver(callback);
        Bundle arguments = new Bundle();
        arguments.putParcelable(RESULT_RECEIVER_KEY, resultReceiver);
        arguments.putString(WebViewFragment.DIALOG_TYPE_KEY, WebViewFragment.GAME_REQUEST_DIALOG);
        arguments.putString(TITLE_KEY, title);
        arguments.putString(MESSAGE_KEY, message);
        arguments.putBoolean(NOT_IN_GAME, notInGame);
        // Only a non-empty friends list is stored, copied into an ArrayList because Bundle stores
        // ArrayList values.
        if (to != null && !to.isEmpty()) {
            arguments.putStringArrayList(FRIENDS_LIST_KEY, new ArrayList<>(to));
        }
        fragment.setArguments(arguments);
        return fragment;
    }

    private static Optional<Intent> createGameRequestIntent(Activity activity,
                                          String title,
                                          String message,
                                          boolean notInGame,
                                          List<String> to,
                                          MRGSSocial.GameRequestResultCallback callback) {
        // An absent or empty browser package makes the intent unavailable, which
        // requestWithChromeTabs reports as an error.
        String chromePackage = MRGSFacebook.getInstance().getChromePackage().orElse("");
        if (MRGSStringUtils.isEmpty(chromePackage)) {
            return Optional.empty();
        }
        GameRequestResultReceiver resultReceiver = new GameRequestResultReceiver(callback);
        // Every value is first set as an intent extra, and then the extras as a whole are bundled
        // under EXTRA_PARAMS.
        Intent intent = new Intent(activity, CustomTabMainActivity.class);
        intent.putExtra(CustomTabMainActivity.EXTRA_CHROME_PACKAGE, chromePackage);
        intent.putExtra(RESULT_RECEIVER_KEY, resultReceiver);
        intent.putExtra(WebViewFragment.DIALOG_TYPE_KEY, WebViewFragment.GAME_REQUEST_DIALOG);
        intent.putExtra(TITLE_KEY, title);
        intent.putExtra(MESSAGE_KEY, message);
        intent.putExtra(NOT_IN_GAME, notInGame);
        if (to != null && !to.isEmpty()) {
            intent.putExtra(FRIENDS_LIST_KEY, new ArrayList<>(to));
        }
        // CustomTabMainActivity reads its arguments from the EXTRA_PARAMS bundle
        intent.putExtra(CustomTabMainActivity.EXTRA_PARAMS, intent.getExtras());
        return Optional.of(intent);
    }
}
