/*
 * Opens the stored URL as a VIEW intent pinned to the given browser package, in the Custom Tabs
 * way.
 */
package ru.pelraro.mrgservice.internal;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

/**
 * Opens a web dialog's URL in the Custom-Tabs browser found by Utility.getChromePackage().
 */
public class CustomTab {
    private final String url;

    public CustomTab(String url) {
        this.url = url;
    }

    public void openCustomTab(Activity activity, String chromePackage) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        intent.setPackage(chromePackage);
        Bundle extras = new Bundle();
        // Under the Custom Tabs protocol, the presence of the session extra, even with a null
        // binder, asks the browser for a Custom Tab rather than a plain tab.
        extras.putBinder("android.support.customtabs.extra.SESSION", null);
        intent.putExtras(extras);
        activity.startActivity(intent);
    }
}
