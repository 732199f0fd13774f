/*
 * Hosts a web dialog (login, share or game request) in a Custom Tab. On first launch it builds a
 * WebViewController from the EXTRA_PARAMS bundle and opens that controller's URL in a tab of the
 * given browser package. The redirect back arrives as an ACTION_VIEW intent, through onCreate or
 * onNewIntent, and is handed to the controller's shouldOverrideUrlLoading. onResume and
 * onBackPressed catch the user returning without a redirect and call the controller's dismiss. The
 * controller's state is saved so it can be rebuilt after recreation.
 */
package ru.pelraro.mrgservice.facebook.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import androidx.annotation.NonNull;

import ru.pelraro.mrgservice.MRGSLog;
import ru.pelraro.mrgservice.internal.CustomTab;
import ru.pelraro.mrgservice.internal.WebViewController;
import ru.pelraro.mrgservice.internal.WebViewInterface;

public class CustomTabMainActivity extends Activity implements WebViewInterface {

    public static final String EXTRA_ACTION = CustomTabMainActivity.class.getSimpleName() + ".extra_action";
    public static final String EXTRA_PARAMS = CustomTabMainActivity.class.getSimpleName() + ".extra_params";
    public static final String EXTRA_CHROME_PACKAGE = CustomTabMainActivity.class.getSimpleName() + ".extra_chromePackage";
    public static final String EXTRA_URL = CustomTabMainActivity.class.getSimpleName() + ".extra_url";

    public static final String REFRESH_ACTION = CustomTabMainActivity.class.getSimpleName() + ".action_refresh";

    private WebViewController webViewController;
    private boolean shouldCloseCustomTab;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        MRGSLog.vp("MRGSFacebook CustomTabMainActivity onCreate " + savedInstanceState);
        super.onCreate(savedInstanceState);
        shouldCloseCustomTab = false;
        // On recreation the controller is rebuilt from saved state, and the tab is not opened
        // again.
        if (savedInstanceState != null) {
            webViewController = createController(savedInstanceState);
        } else {
            Bundle arguments = getIntent().getBundleExtra(EXTRA_PARAMS);
            webViewController = createController(arguments);
            String chromePackage = arguments.getString(EXTRA_CHROME_PACKAGE);
            CustomTab customTab = new CustomTab(webViewController.getUrl());
            customTab.openCustomTab(this, chromePackage);
        }
        // Handles the case where the redirect intent itself started this activity. An intent
        // without ACTION_VIEW, such as the one GameRequestController builds, is ignored here.
        tryHandleLogin(getIntent());
    }

    @Override
    protected void onNewIntent(Intent intent) {
        MRGSLog.vp("MRGSFacebook CustomTabMainActivity onNewIntent " + intent);
        super.onNewIntent(intent);
        tryHandleLogin(intent);
    }

    private void tryHandleLogin(Intent intent) {
        if (Intent.ACTION_VIEW.equals(intent.getAction())) {
            String url = intent.getDataString();
            MRGSLog.vp("MRGSFacebook CustomTabMainActivity tryHandleLogin " + url);
            webViewController.shouldOverrideUrlLoading(url);
        }
    }

    @Override
    public void onBackPressed() {
        // Dismissing after finishing lets the controller report a cancellation, as
        // GameRequestController does when no redirect was handled.
        super.onBackPressed();
        webViewController.dismiss();
    }

    /**
     * Picks the controller by DIALOG_TYPE_KEY. Any type other than login or share, including a
     * missing one, yields a GameRequestController.
     */
    private WebViewController createController(Bundle arguments) {
        String dialogType = arguments.getString(WebViewFragment.DIALOG_TYPE_KEY);
        if (WebViewFragment.LOGIN_DIALOG.equals(dialogType)) {
            return new LoginController(this, LoginController.CHROME_TABS_SOURCE, arguments);
        } else if (WebViewFragment.SHARE_REQUEST_DIALOG.equals(dialogType)) {
            return new ShareController(this, arguments);
        } else {
            return new GameRequestController(this, LoginController.CHROME_TABS_SOURCE, arguments);
        }
    }

    @Override
    protected void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        webViewController.saveStateToBundle(outState);
    }

    @Override
    protected void onResume() {
        super.onResume();
        MRGSLog.vp("MRGSFacebook CustomTabMainActivity onResume " + shouldCloseCustomTab);
        // The first onResume follows the opening of the tab and only arms the flag. A later
        // onResume means the user came back from the tab, so the controller is dismissed and the
        // activity finishes. After a redirect, onNewIntent runs before this onResume, so the
        // redirect is handled first.
        if (shouldCloseCustomTab) {
            webViewController.dismiss();
            dismiss();
        }
        shouldCloseCustomTab = true;
    }

    @Override
    public void dismiss() {
        if (!isFinishing()) {
            finish();
        }
    }
}
