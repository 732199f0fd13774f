/*
 * During SDK init, creates each sign-in module whose named section is present and non-empty in
 * sdkOptions, passing it the keys it needs from that section. init reports whether any module was
 * created. The lifecycle callbacks do nothing, and the version string joins version and build with
 * a colon.
 */
package ru.pelraro.mrgservice;

import android.app.Activity;
import android.os.Bundle;

import ru.pelraro.mrgservice.amazon.MRGSAmazon;
import ru.pelraro.mrgservice.facebook.MRGSFacebook;
import ru.pelraro.mrgservice.facebook.data.AppSettings;
import ru.pelraro.mrgservice.googlegames.MRGSGoogleGames;
import ru.pelraro.mrgservice.mygames.MRGSMyGames;
import ru.pelraro.mrgservice.vk.MRGSVK;

/**
 * Creates the SDK's sign-in modules: each one whose section (named by its getSdkName()) the app's sdkOptions hold.
 */
public class MRGSAuthenticationModule implements MRGSModule {
    private static final String FRAMEWORK_VERSION = "4.5.3";
    private static final String FRAMEWORK_BUILD = "11314";

    @Override
    public boolean init(MRGService service, Bundle options, Bundle sdkOptions) {
        // This stays false only when no section was found, so a false return means no sign-in
        // module was created.
        boolean created = false;
        Bundle section;
        // one block a sign-in module: its section of sdkOptions, then the module made from it
        if ((section = section(sdkOptions, MRGSFacebook.getSdkName())) != null) {
            MRGSFacebook.createInstance(new AppSettings(section.getString("appId"), section.getString("encryptString")));
            created = true;
        }
        if ((section = section(sdkOptions, MRGSMyGames.getSdkName())) != null) {
            // MyGames also takes the MRGS app id, which is an empty string when MRGService has
            // none.
            MRGSMyGames.createInstance(MRGSApplication.instance().getAppId(), section.getString("clientId"),
                    section.getString("encryptString"));
            created = true;
        }
        if ((section = section(sdkOptions, MRGSAmazon.getSdkName())) != null) {
            MRGSAmazon.createInstance(section.getString("encryptString"));
            created = true;
        }
        if ((section = section(sdkOptions, MRGSGoogleGames.getSdkName())) != null) {
            MRGSGoogleGames.createInstance(section.getString("clientId"));
            created = true;
        }
        if ((section = section(sdkOptions, MRGSVK.getSdkName())) != null) {
            // VK's appId is stored as a string, and a missing or non-numeric value throws
            // NumberFormatException out of init.
            MRGSVK.createInstance(Integer.parseInt(section.getString("appId")));
            created = true;
        }
        return created;
    }

    /** The sign-in module's section of sdkOptions, or null when the app ships none. */
    private static Bundle section(Bundle sdkOptions, String sdkName) {
        // A null sdkOptions, a missing section and an empty section are treated alike: each is
        // logged and skipped.
        Bundle section = sdkOptions == null ? null : sdkOptions.getBundle(sdkName);
        if (section == null || section.isEmpty()) {
            MRGSLog.v("MRGSAuthenticationModule no options for " + sdkName);
            return null;
        }
        return section;
    }

    /** The answer of a Custom-Tab dialog when no Custom-Tabs browser is installed. */
    public static MRGSError createNoChromePackageError() {
        return new MRGSError(56, "No browser with Custom Tabs found");
    }

    @Override
    public String getName() {
        // This uses the simple class name, so renaming the class changes the reported name.
        return MRGSAuthenticationModule.class.getSimpleName();
    }

    @Override
    public String getVersion() {
        return FRAMEWORK_VERSION;
    }

    @Override
    public String getBuild() {
        return FRAMEWORK_BUILD;
    }

    @Override
    public String getVersionString() {
        // For example, version "4.5.3" and build "11314" give "4.5.3:11314".
        return getVersion() + ":" + getBuild();
    }

    @Override
    public void onAppStart(Activity activity) { }

    @Override
    public void onAppStop(Activity activity) { }

    @Override
    public void onStart(Activity activity) { }

    @Override
    public void onStop(Activity activity) { }
}
