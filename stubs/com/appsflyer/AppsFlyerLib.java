// Stand-in for the AppsFlyer SDK: keeps whether sharing with all partners was filtered.
package com.appsflyer;

public class AppsFlyerLib {
    private static final AppsFlyerLib instance = new AppsFlyerLib();
    private boolean sharingFiltered;

    public static AppsFlyerLib getInstance() {
        return instance;
    }

    public void setSharingFilterForAllPartners() {
        sharingFiltered = true;
    }

    public boolean isSharingFiltered() {
        return sharingFiltered;
    }
}
