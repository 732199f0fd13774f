/*
 * Runs the MyGames login in a Custom Tab. It opens the controller's URL in a tab, receives the
 * redirect back as a VIEW intent, passes it to MyGamesLoginController, and then finishes. After
 * recreation the controller is rebuilt from saved state, and the activity closes on the resume
 * that follows a return from the tab.
 */
package ru.pelraro.mrgservice.mygames.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import androidx.annotation.NonNull;

import ru.pelraro.mrgservice.MRGSLog;
import ru.pelraro.mrgservice.internal.CustomTab;
import ru.pelraro.mrgservice.internal.WebViewController;
import ru.pelraro.mrgservice.internal.WebViewInterface;
import ru.pelraro.mrgservice.mygames.MyGamesLoginController;

public class CustomTabMainActivity extends Activity implements WebViewInterface {

    public static final String EXTRA_PARAMS = CustomTabMainActivity.class.getSimpleName() + ".extra_params";
    public static final String EXTRA_CHROME_PACKAGE = CustomTabMainActivity.class.getSimpleName() + ".extra_chromePackage";

    private WebViewController webViewController;
    /**
     * Stays false until the first onResume, so the resume before the tab covers the activity does
     * not close it; the next resume does.
     */
    private boolean shouldCloseCustomTab;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        MRGSLog.vp("MRGSMyGames CustomTabMainActivity onCreate " + savedInstanceState);
        super.onCreate(savedInstanceState);

        shouldCloseCustomTab = false;
        if (savedInstanceState != null) {
            // After recreation the tab is not opened again; only the controller is rebuilt from
            // the state written in onSaveInstanceState.
            webViewController = createController(savedInstanceState);
        } else{
            Intent intent = getIntent();
            Bundle params = intent.getBundleExtra(EXTRA_PARAMS);

            webViewController = createController(params);

            // The Chrome package comes from the params bundle, not from the intent's own extras.
            String chromePackage = params.getString(EXTRA_CHROME_PACKAGE);
            new CustomTab(webViewController.getUrl()).openCustomTab(this, chromePackage);
        }

        // Runs on both paths, so a launch that is itself the VIEW redirect is handled at once.
        tryHandleLogin(getIntent());
    }

    @Override
    protected void onNewIntent(Intent intent) {
        MRGSLog.vp("MRGSMyGames CustomTabMainActivity onNewIntent " + intent);
        super.onNewIntent(intent);

        tryHandleLogin(intent);
    }

    private void tryHandleLogin(Intent intent) {
        // A VIEW intent carries the redirect URL back to the login controller
        if (Intent.ACTION_VIEW.equals(intent.getAction())) {
            String url = intent.getDataString();
            MRGSLog.vp("MRGSMyGames CustomTabMainActivity tryHandleLogin " + url);
            webViewController.shouldOverrideUrlLoading(url);
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        webViewController.dismiss();
    }

    private WebViewController createController(Bundle extras) {
        return new MyGamesLoginController(this, extras);
    }

    @Override
    protected void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        webViewController.saveStateToBundle(outState);
    }

    @Override
    protected void onResume() {
        super.onResume();

        MRGSLog.vp("MRGSMyGames CustomTabMainActivity onResume " + shouldCloseCustomTab);
        if (shouldCloseCustomTab) {
            // Trace: onCreate, then the first onResume sets the flag, then the tab covers the
            // activity, then the user returns and the second onResume dismisses the controller and
            // finishes.
            webViewController.dismiss();
            dismiss();
        }
        shouldCloseCustomTab = true;
    }

    @Override
    public void dismiss() {
        // The isFinishing guard means a repeat call does not call finish again.
        if (!isFinishing()) {
            finish();
        }
    }
}
