/*
 * Shows the support web page in a WebView and connects it to native file downloads and uploads.
 * onViewCreated sets up the WebView and asks the presenter to authenticate; the presenter answers
 * through onLogin, which may set a branch cookie and load the page, or through onError. A download
 * starts in onDownloadStart by handing off to FileDownloaderActivity. Its start broadcast and the
 * system's completion broadcast come back through two receivers that are registered only between
 * onStart and onStop, and each is turned into a JavaScript event on the page. Closing by back, by
 * a #/close URL or at the presenter's request broadcasts a callback and finishes the host
 * activity.
 */
package ru.pelraro.mrgservice.support.internal.ui.support.v2;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.DownloadListener;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.RestrictTo;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.io.IOException;

import ru.pelraro.mrgservice.MRGSLog;
import ru.pelraro.mrgservice.MRGSMetrics;
import ru.pelraro.mrgservice.MRGSThreadUtil;
import ru.pelraro.mrgservice.support.R;
import ru.pelraro.mrgservice.support.internal.common.CompleteDownloadFileReceiver;
import ru.pelraro.mrgservice.support.internal.common.StartDownloadFileReceiver;
import ru.pelraro.mrgservice.support.internal.ui.BaseFragment;
import ru.pelraro.mrgservice.utils.MRGSStringUtils;

@RestrictTo(RestrictTo.Scope.LIBRARY)
public class SupportFragmentV2 extends BaseFragment implements DownloadListener, SupportContractV2.View,
        UploadFileChromeClient.OnUploadFileListener, StartDownloadFileReceiver.OnStartDownloadListener,
        CompleteDownloadFileReceiver.OnCompleteDownloadListener {

    public static final String TAG = SupportFragmentV2.class.getSimpleName();

    /**
     * Event name passed as the first argument to dispatchMrgsEvent for both start and completion
     * updates.
     */
    private static final String EVENT_FILE_DOWNLOAD = "file_download";

    @NonNull
    public static SupportFragmentV2 newInstance() {
        return new SupportFragmentV2();
    }

    private WebView webView;
    private ProgressBar loaderView;
    private UploadFileChromeClient chromeClient;
    /**
     * Created along with the fragment and reused, so each onStart registers these same instances
     * and each onStop unregisters them.
     */
    private StartDownloadFileReceiver startDownloadFileReceiver = new StartDownloadFileReceiver(this);
    private CompleteDownloadFileReceiver completeDownloadFileReceiver = new CompleteDownloadFileReceiver(this);

    /**
     * Stays null until setPresenter is called. Every use checks for null, so without a presenter
     * the page is never authenticated and downloads are ignored.
     */
    @Nullable
    private SupportContractV2.Presenter presenter;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.mrgs_fragment_support, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        webView = view.findViewById(R.id.web_view);
        loaderView = view.findViewById(R.id.loader_view);
        setUpWebView();
        // auth runs only after the WebView exists, because its answer, onLogin, loads the page
        // into webView.
        if (presenter != null) {
            presenter.auth();
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        Context context = getContext();
        if (context != null) {
            // The start event arrives through LocalBroadcastManager, since FileDownloaderActivity
            // sends it locally. Completion is a system broadcast, so it needs
            // context.registerReceiver.
            IntentFilter startDownloadFilter = new IntentFilter(StartDownloadFileReceiver.ACTION);
            LocalBroadcastManager.getInstance(context).registerReceiver(startDownloadFileReceiver, startDownloadFilter);

            IntentFilter completeDownloadFilter = new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE);
            context.registerReceiver(completeDownloadFileReceiver, completeDownloadFilter);
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        Context context = getContext();
        if (context != null) {
            // Unregisters in the same pairs as onStart, so updates that arrive while the fragment
            // is stopped never reach the page.
            LocalBroadcastManager.getInstance(context).unregisterReceiver(startDownloadFileReceiver);
            context.unregisterReceiver(completeDownloadFileReceiver);
        }
    }

    @SuppressLint("SetJavaScriptEnabled")
    private void setUpWebView() {
        // Cookies are enabled before any page loads, so session cookies set during login stay
        // available and can be forwarded with downloads.
        CookieManager.setAcceptFileSchemeCookies(true);
        CookieManager.getInstance().setAcceptCookie(true);
        CookieManager.getInstance().acceptCookie();

        // The third-party cookie setting exists only from API 21.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
            CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
        }

        webView.setVerticalScrollBarEnabled(true);
        webView.setHorizontalScrollBarEnabled(false);
        webView.setWebViewClient(new SupportWebViewClient());
        // Kept in a field so onActivityResult can hand file-chooser results back to it.
        chromeClient = new UploadFileChromeClient(this);
        // Downloads the page triggers go to onDownloadStart instead of being handled by the
        // WebView.
        webView.setDownloadListener(this);
        webView.setWebChromeClient(chromeClient);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setDomStorageEnabled(true);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            webView.getSettings().setSafeBrowsingEnabled(false);
        }
    }

    @Override
    public void setPresenter(@NonNull SupportContractV2.Presenter presenter) {
        this.presenter = presenter;
    }

    @Override
    public void onLogin(@NonNull String url, @NonNull String supportBranch) {
        if (MRGSStringUtils.isNotEmpty(supportBranch)) {
            Uri uri = Uri.parse(url);
            String domain = uri.getScheme() + "://" + uri.getHost();
            String cookie = String.format("oprdev=%s; path=/", supportBranch);
            CookieManager.getInstance().setCookie(domain, cookie);
        }
        webView.loadUrl(url);
        // The loader is hidden as soon as loading is requested, not when the page finishes.
        loaderView.setVisibility(View.GONE);
    }

    @Override
    public void onError(@NonNull String error) {
        MRGSLog.vp(TAG + " " + error);
        Context context = getContext();
        if (context != null) {
            // Uses the same action string as invokeListenerClose. Only the ERROR_MESSAGE extra
            // tells a receiver that this is an error rather than a plain close.
            Intent intent = new Intent("MRGSMyComSupportActivityCallback");
            intent.putExtra("ERROR_MESSAGE", error);
            LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
        }
    }

    @Override
    public void onUploadFile(@NonNull Intent intent, int requestCodeChoiceFile) {
        startActivityForResult(intent, requestCodeChoiceFile);
    }

    @Override
    public void finish() {
        invokeListenerClose();
    }

    @Override
    public boolean onBackPressed() {
        // Always returns true, so back is always consumed. It steps back through history, or
        // closes the screen when there is no history left.
        if (webView.canGoBack()) {
            webView.goBack();
        } else {
            invokeListenerClose();
        }
        return true;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Forwarded without a check; chromeClient is assigned in setUpWebView, so this relies on
        // the view having been created.
        chromeClient.onActivityResult(requestCode, resultCode, data);
    }

    private void handleError(@NonNull final Exception ex) {
        // Does nothing once the fragment is detached. Otherwise, on the UI thread, it blanks the
        // page, reports the message (or "unknown") through onError and finishes the activity.
        if (isDetached()) {
            return;
        }
        MRGSThreadUtil.invokeInUiThread(new Runnable() {
            @Override
            public void run() {
                webView.loadUrl("about:blank");
                String error = ex.getMessage();
                if (error == null) {
                    error = "unknown";
                }
                onError(error);
                Activity activity = getActivity();
                if (activity != null) {
                    activity.finish();
                }
            }
        });
    }

    private void invokeListenerClose() {
        Activity activity = getActivity();
        if (activity != null) {
            Intent intent = new Intent("MRGSMyComSupportActivityCallback");
            LocalBroadcastManager.getInstance(activity).sendBroadcast(intent);
            activity.finish();
        }
    }

    /**
     * Watches page URLs for the close marker and sends load errors to handleError.
     */
    private class SupportWebViewClient extends WebViewClient {

        public SupportWebViewClient() {
            super();
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            dismissIfNeeded(url);
            super.onPageStarted(view, url, favicon);
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            dismissIfNeeded(url);
            super.onPageFinished(view, url);
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // Returning false lets the WebView load each link itself rather than passing it to
            // another app.
            return false;
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            // The metric is recorded before the error path blanks the page and closes the
            // activity.
            MRGSMetrics.addMetric(-18, 0, 0, 1);
            handleError(new IOException(description + " (" + errorCode + ")"));
        }

        private void dismissIfNeeded(String url) {
            if (url.contains("#/close") && !isDetached() && getActivity() != null) {
                invokeListenerClose();
            }
        }
    }

    @Override
    public void onDestroyView() {
        // Detaching here ties the presenter's lifetime to the view, matching the auth call in
        // onViewCreated.
        if (presenter != null) {
            presenter.detach();
        }
        super.onDestroyView();
    }

    @Override
    public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimeType, long contentLength) {
        // contentLength is not used. The handoff happens only when both a context and a presenter
        // exist, since the presenter supplies the params.
        Context context = getContext();
        if (context != null) {
            if (presenter != null) {
                FileDownloaderActivity.startDownload(context, url, userAgent, contentDisposition, mimeType, presenter.getExtraParams());
            }
        }
    }

    @Override
    public void onStartDownload(@NonNull String attachmentId) {
        // Broadcasts can arrive after the fragment has left its activity; such updates are
        // dropped.
        if (!isAdded() || webView == null) {
            return;
        }
        // attachmentId is inserted as a bare JSON value. An id of 42 gives
        // javascript:dispatchMrgsEvent('file_download', {"type": "start", "attachment_id": 42}).
        String data = String.format("javascript:dispatchMrgsEvent('%s', %s)", EVENT_FILE_DOWNLOAD, String.format("{\"type\": \"start\", \"attachment_id\": %s}", attachmentId));
        webView.loadUrl(data);
    }

    @Override
    public void onCompleteDownload(boolean success, @NonNull String attachmentId) {
        if (!isAdded() || webView == null) {
            return;
        }
        // Same event as the start update, but with type "success" or "fail" chosen by the flag the
        // receiver passes in.
        String data = String.format("javascript:dispatchMrgsEvent('%s', %s)",
                EVENT_FILE_DOWNLOAD,
                success ? String.format("{\"type\": \"success\", \"attachment_id\": %s}", attachmentId) : String.format("{\"type\": \"fail\", \"attachment_id\": %s}", attachmentId));
        webView.loadUrl(data);
    }
}
