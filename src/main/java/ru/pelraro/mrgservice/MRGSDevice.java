/*
 * Reports device facts to the SDK: network reachability from the active network, an OpenUDID
 * created once and kept in the MRGSDevice preferences, an advertising id read on a background
 * thread, and the system name and version. Until readAdvertisingId's background read succeeds,
 * getAdvertisingId returns "" and isAdvertisingIdSet returns false.
 */
package ru.pelraro.mrgservice;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;

import ru.pelraro.mrgservice.internal.identifier.AdvertisingIdClient;
import ru.pelraro.mrgservice.internal.identifier.MRGSAdvertisingIdClient;

/**
 * The device: network reachability, the OpenUDID kept for this install, the advertising id, system name and version.
 */
public class MRGSDevice {
    private static final String OPEN_UDID_KEY = "openUDID";
    private static final MRGSDevice instance = new MRGSDevice();

    /**
     * This is volatile because it is written on the background thread and read from other threads.
     */
    private volatile String advertisingId;

    public interface CallbackOpenUDID {
        void result(String openUdid);
    }

    public static MRGSDevice instance() {
        return instance;
    }

    /** 0 without network, 1 on Wi-Fi, 2 on another network. */
    public int getReachability() {
        ConnectivityManager manager = (ConnectivityManager) MRGService.getAppContext()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = manager == null ? null : manager.getActiveNetworkInfo();
        if (network == null || !network.isConnected()) {
            return 0;
        }
        // Any connected type other than Wi-Fi, mobile or otherwise, counts as 2.
        return network.getType() == ConnectivityManager.TYPE_WIFI ? 1 : 2;
    }

    public void getOpenUDID(CallbackOpenUDID callback) {
        SharedPreferences preferences = MRGService.getSharedPreferences("MRGSDevice");
        String openUdid = preferences.getString(OPEN_UDID_KEY, null);
        // The first call generates a UUID, hashes it to 32 hex characters and stores it. Later
        // calls, even after restarts, return the same value until the app's preferences are
        // cleared.
        if (openUdid == null) {
            openUdid = MRGS.md5(MRGS.generateUniqueId());
            preferences.edit().putString(OPEN_UDID_KEY, openUdid).apply();
        }
        // The callback runs synchronously on the caller's thread.
        callback.result(openUdid);
    }

    /** Reads the advertising id of the client chosen by MRGSAdvertisingIdClient, off the UI thread. */
    void readAdvertisingId(final Context context) {
        MRGSThreadUtil.invokeInBackground(new Runnable() {
            @Override
            public void run() {
                try {
                    AdvertisingIdClient.Info info = MRGSAdvertisingIdClient.getAdvertisingIdInfo(context);
                    advertisingId = info.getId();
                    MRGSLog.vp("MRGSDevice advertising id: " + advertisingId);
                } catch (Exception e) {
                    // On failure the id keeps its previous value, which is null before the first
                    // successful read.
                    MRGSLog.error("MRGSDevice cannot read the advertising id: " + e.getMessage());
                }
            }
        });
    }

    public boolean isAdvertisingIdSet() {
        return advertisingId != null && !advertisingId.isEmpty();
    }

    public String getAdvertisingId() {
        return advertisingId == null ? "" : advertisingId;
    }

    public String getSystemName() {
        return "Android";
    }

    public String getSystemVersion() {
        return Build.VERSION.RELEASE;
    }
}
