/*
 * One shared instance, made lazily by the factory, either tells the delegate at once that the
 * stored version covers the current agreement or shows the HTML agreement from assets in a dialog
 * that only OK can close. OK stores the version and sends the accept event; the open event follows
 * the dialog's showing. onServiceStarted later resends kept events and runs the CCPA country fetch
 * prepared by the last showing, at most once for that showing.
 */
package ru.pelraro.mrgservice;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.text.Html;
import android.util.Log;

import java.io.InputStream;
import java.util.Locale;
import java.util.Scanner;

import ru.pelraro.mrgservice.ccpa.MRGSCCPAImpl;
import ru.pelraro.mrgservice.gdpr.VersionHandler;
import ru.pelraro.mrgservice.gdpr.statistics.EventManager;
import ru.pelraro.mrgservice.gdpr.statistics.GDPREventManager;

/**
 * GDPR agreement: shows the SDK's default agreement over an activity and remembers the accepted version. It sends
 * the GDPR statistics (agreement opened and accepted; kept while they can't be sent) and runs CCPA for each start.
 */
public class MRGSGDPR {
    private static final String TAG = "MRGSGDPR";
    private static final String PREFERENCES = "MRGSGDPR";
    private static final String AGREED_VERSION = "agreedVersion";
    private static final String DEFAULT_AGREEMENT = "mrgs/gdpr_agreement.html";

    public interface MRGSGDPRDelegate {
        void userHasAcceptedGDPR(boolean withAdvertising);

        void errorShowingAgreement();
    }

    public static class MRGSGDPRFactory {
        private static MRGSGDPR instance;

        /**
         * Synchronised, so concurrent first calls still share a single MRGSGDPR.
         */
        public static synchronized MRGSGDPR getMRGSGDPR() {
            if (instance == null) {
                instance = new MRGSGDPR();
            }
            return instance;
        }
    }

    /**
     * Shared by the version check here and by every event manager made below.
     */
    private final VersionHandler versionHandler = new VersionHandler();
    private MRGSGDPRDelegate delegate;
    private MRGSCCPAImpl ccpa;
    /**
     * The app context right after the last showing set it; onServiceStarted compares it by
     * reference to tell whether the pending CCPA fetch belongs to the app now starting.
     */
    private Context ccpaContext;

    public void setDelegate(MRGSGDPRDelegate delegate) {
        this.delegate = delegate;
    }

    public void showDefaultAgreementAtActivity(Activity activity, String appId) {
        MRGService.setAppContext(activity);
        ccpa = new MRGSCCPAImpl(activity);
        // Read after setAppContext, so it holds the context this very call installed.
        ccpaContext = MRGService.getAppContext();
        final int version = versionHandler.getAgreementVersion();
        final SharedPreferences preferences = activity.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
        // A stored version at or above the current one counts as accepted: stored 3 with version 3
        // skips the dialog, stored 3 with version 4 shows it; with nothing stored the default 0
        // makes any version above 0 show.
        if (preferences.getInt(AGREED_VERSION, 0) >= version) {
            Log.v(TAG, "agreement version " + version + " already accepted");
            // The delegate is called without a null check, so setDelegate must come before this
            // call.
            delegate.userHasAcceptedGDPR(true);
            return;
        }
        final EventManager events = new GDPREventManager(versionHandler);
        try (InputStream input = activity.getAssets().open(DEFAULT_AGREEMENT)) {
            // The "\A" delimiter makes the whole stream one token; an empty asset makes next()
            // throw, which lands in the catch below.
            String agreement = new Scanner(input, "UTF-8").useDelimiter("\\A").next();
            Log.v(TAG, "showing agreement version " + version + " for app " + appId);
            new AlertDialog.Builder(activity)
                    .setMessage(Html.fromHtml(agreement))
                    .setCancelable(false)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // The version written is the one captured before the dialog was built,
                            // even if the handler's version changes meanwhile.
                            preferences.edit().putInt(AGREED_VERSION, version).apply();
                            Log.v(TAG, "agreement version " + version + " accepted");
                            events.sendAcceptAgreementEvent(appId, true, Locale.getDefault().getCountry(), true);
                            delegate.userHasAcceptedGDPR(true);
                        }
                    })
                    .show();
            // Sent only after show() returned, so a failure to read the asset or build the dialog
            // sends no open event.
            events.sendOpenAgreementEvent(appId);
        } catch (Exception e) {
            Log.e(TAG, "cannot show the agreement", e);
            // Any exception from reading the asset or showing the dialog ends here instead of
            // reaching the caller.
            delegate.errorShowingAgreement();
        }
    }

    /**
     * MRGS is started and its host known (MRGService.service): sends the events kept so far and, for the app that
     * showed the agreement, fetches the country for CCPA (then lets go of that app's activity).
     */
    void onServiceStarted(Context appContext) {
        // A fresh manager each time, sharing the same version handler.
        new GDPREventManager(versionHandler).resendUnsentEvents();
        if (ccpa != null && ccpaContext == appContext) {
            ccpa.fetchCountyIfNeeded();
        }
        // Cleared in every case, releasing the activity the CCPA object was made with, so a second
        // service start fetches nothing.
        ccpa = null;
    }
}
