/*
 * Runs a share ("send") dialog and reports its outcome to a MRGSSocial.ShareCallback. The entry
 * points wrap the callback in a ShareResultReceiver and pass it either in the arguments Bundle of
 * a WebViewFragment or as Intent extras to CustomTabMainActivity. The controller built from those
 * arguments makes the request URL, watches for the redirect to the callback URL and parses its
 * "to" list. It then sends a Bundle with an optional list and an optional error back through the
 * receiver, which calls the callback on the main thread. Backing out sends a cancel error the same
 * way.
 */
package ru.pelraro.mrgservice.facebook.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.ResultReceiver;

import androidx.annotation.Nullable;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Locale;

import ru.pelraro.mrgservice.MRGSAuthenticationModule;
import ru.pelraro.mrgservice.MRGSError;
import ru.pelraro.mrgservice.facebook.MRGSFacebook;
import ru.pelraro.mrgservice.internal.Utility;
import ru.pelraro.mrgservice.internal.WebViewController;
import ru.pelraro.mrgservice.internal.WebViewInterface;
import ru.pelraro.mrgservice.social.MRGSSocial;
import ru.pelraro.mrgservice.utils.MRGSPair;
import ru.pelraro.mrgservice.utils.MRGSStringUtils;
import ru.pelraro.mrgservice.utils.optional.Optional;

public class ShareController implements WebViewController {
    /**
     * Result code checked by ShareResultReceiver; results with any other code are ignored.
     */
    private static final int WEB_VIEW_RESULT = 1233123;
    private static final String RESULT_RECEIVER_KEY = "RESULT_RECEIVER_KEY";
    private static final String RESPONSE_KEY = "RESPONSE_KEY";
    private static final String RESPONSE_ERROR = "RESPONSE_ERROR";
    /**
     * Placeholders, in order: app id, URL-encoded callback URL, URL-encoded link to share.
     */
    private static final String SHARE_PATH = "send?app_id=%s&redirect_uri=%s&display=popup&link=%s";

    private final String callbackUrl;
    private final String requestUrl;

    private final ResultReceiver resultReceiver;
    private final WeakReference<WebViewInterface> webViewFragmentWeakReference;

    public static void shareWithWebView(Activity activity, MRGSSocial.ShareCallback callback) {
        createShareFragment(callback).show(activity.getFragmentManager(), "MRGSFacebook");
    }

    public static void shareWithChromeTabs(Activity activity, MRGSSocial.ShareCallback callback) {
        final Optional<Intent> optionalIntent = createShareIntent(activity, callback);
        if (optionalIntent.isPresent()) {
            activity.startActivity(optionalIntent.get());
        } else {
            callback.onError(MRGSAuthenticationModule.createNoChromePackageError());
        }
    }

    // Actually package local, used by factory
    ShareController(WebViewInterface loginFragment, Bundle params) {
        webViewFragmentWeakReference = new WeakReference<>(loginFragment);

        callbackUrl = Utility.getRedirectUrl(MRGSFacebook.getInstance().getAppSettings().getAppId());

        final String linkUrl = "https://share-link.example";
        final String shareUrl = String.format(Locale.US, SHARE_PATH, MRGSFacebook.getInstance().getAppSettings().getAppId(), Utility.encodeUrl(callbackUrl), Utility.encodeUrl(linkUrl));
        requestUrl = WebViewFragment.WEB_DIALOG_BASE_URL + shareUrl;

        // params must hold the ShareResultReceiver under RESULT_RECEIVER_KEY, as
        // createShareFragment and saveStateToBundle provide.
        resultReceiver = params.getParcelable(RESULT_RECEIVER_KEY);
    }

    @Override
    public boolean shouldOverrideUrlLoading(String url) {
        // Only a URL beginning with the callback URL is handled; every other URL returns false and
        // loads normally.
        if (!url.startsWith(callbackUrl)) {
            return false;
        }

        // Parsing happens before close, so the outcome is sent even if the fragment has already
        // been collected.
        final MRGSPair<ArrayList<String>, MRGSError> result = tryParseResponse(url);
        sendResultToReceiver(result.first, result.second);
        close();

        return true;
    }

    @Override
    public String getUrl() {
        return requestUrl;
    }

    /**
     * The fragment is held weakly; if it is gone, there is nothing to dismiss.
     */
    private void close() {
        final WebViewInterface webViewFragment = webViewFragmentWeakReference.get();

        if (webViewFragment != null) {
            webViewFragment.dismiss();
        }
    }

    @Override
    public void dismiss() {
        // Sent when the user backs out of the dialog; the error code 51 matches the login cancel
        // code.
        sendResultToReceiver(null, new MRGSError(51, "User canceled"));
    }

    @Override
    public void saveStateToBundle(Bundle bundle) {
        // Writes the keys the constructor and WebViewFragment.createController read, keeping the
        // same receiver across recreation.
        bundle.putParcelable(RESULT_RECEIVER_KEY, resultReceiver);
        bundle.putString(WebViewFragment.DIALOG_TYPE_KEY, WebViewFragment.SHARE_REQUEST_DIALOG);
    }

    /**
     * Parses the redirect into a Bundle and takes its "to" string list. If the list is present,
     * the pair is (list, null); if not, it is (null, error 55). So a redirect without "to" reports
     * failure.
     */
    private MRGSPair<ArrayList<String>, MRGSError> tryParseResponse(String url) {
        final Bundle result = Utility.parseResponseUri(url);

        final ArrayList<String> toUsers = result.getStringArrayList("to");
        if (toUsers != null) {
            return new MRGSPair<>(toUsers, null);
        } else {
            return new MRGSPair<>(null, new MRGSError(55, "Can not get users list"));
        }
    }

    /**
     * Either key is omitted when its value is null, and the receiver decides success only by
     * whether RESPONSE_ERROR is present.
     */
    private void sendResultToReceiver(@Nullable ArrayList<String> data, @Nullable MRGSError error) {
        Bundle bundle = new Bundle();

        if (error != null) {
            bundle.putParcelable(RESPONSE_ERROR, error);
        }

        if (data != null) {
            bundle.putStringArrayList(RESPONSE_KEY, data);
        }

        resultReceiver.send(WEB_VIEW_RESULT, bundle);
    }

    private static WebViewFragment createShareFragment(MRGSSocial.ShareCallback callback) {
        final WebViewFragment fragment = new WebViewFragment();

        final ShareResultReceiver shareResultReceiver = new ShareResultReceiver(callback);

        Bundle bundle = new Bundle();
        bundle.putParcelable(RESULT_RECEIVER_KEY, shareResultReceiver);
        bundle.putString(WebViewFragment.DIALOG_TYPE_KEY, WebViewFragment.SHARE_REQUEST_DIALOG);
        fragment.setArguments(bundle);

        return fragment;
    }

    /**
     * Returns empty when no browser package is configured, so shareWithChromeTabs can report the
     * missing package error.
     */
    private static Optional<Intent> createShareIntent(Activity activity, MRGSSocial.ShareCallback callback) {
        final String packageName = MRGSFacebook.getInstance().getChromePackage().orElse("");
        if (MRGSStringUtils.isEmpty(packageName)) {
            return Optional.empty();
        }

        final ShareResultReceiver shareResultReceiver = new ShareResultReceiver(callback);

        final Intent intent = new Intent(activity, CustomTabMainActivity.class);
        intent.putExtra(CustomTabMainActivity.EXTRA_CHROME_PACKAGE, packageName);
        intent.putExtra(RESULT_RECEIVER_KEY, shareResultReceiver);
        intent.putExtra(WebViewFragment.DIALOG_TYPE_KEY, WebViewFragment.SHARE_REQUEST_DIALOG);

        return Optional.of(intent);
    }

    /**
     * Receives the controller's Bundle and calls the share callback on the main thread.
     */
    private static class ShareResultReceiver extends ResultReceiver {
        private final MRGSSocial.ShareCallback callback;

        ShareResultReceiver(MRGSSocial.ShareCallback callback) {
            super(new Handler(Looper.getMainLooper()));
            this.callback = callback;
        }

        @Override
        protected void onReceiveResult(int resultCode, Bundle resultData) {
            switch (resultCode) {
                case WEB_VIEW_RESULT:

                    // No error entry means success; the user list is not read here.
                    final MRGSError responseError = resultData.getParcelable(RESPONSE_ERROR);

                    if (responseError == null) {
                        callback.onSuccess();
                    } else {
                        callback.onError(responseError);
                    }
                    break;
            }
        }
    }

}
