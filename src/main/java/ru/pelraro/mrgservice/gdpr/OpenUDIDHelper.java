/*
 * Reads both advertising ids one after the other on a background thread through MRGSThreadUtil,
 * then posts them as one OpenUDID to the UI thread. Each read stands alone: a null id or any
 * throwable becomes an empty string, so a missing Google or Huawei provider neither stops the
 * other read nor keeps the callback from running.
 */
package ru.pelraro.mrgservice.gdpr;

import androidx.annotation.NonNull;

import ru.pelraro.mrgservice.MRGSLog;
import ru.pelraro.mrgservice.MRGSThreadUtil;
import ru.pelraro.mrgservice.MRGService;
import ru.pelraro.mrgservice.internal.identifier.AdvertisingIdClient;
import ru.pelraro.mrgservice.internal.identifier.google.GoogleAdvertisingIdClient;
import ru.pelraro.mrgservice.internal.identifier.huawei.HuaweiAdvertisingIdClient;

/**
 * Reads the device's open UDIDs (the Google and the Huawei advertising ids) off the UI thread.
 */
public class OpenUDIDHelper {

    public interface CallbackOpenUDID {
        void result(@NonNull OpenUDID openUDID);
    }

    /** Calls back once, always, on the UI thread; an id that can't be read is empty. */
    public static void getOpenUDID(@NonNull final CallbackOpenUDID callback) {
        MRGSThreadUtil.invokeInBackground(new Runnable() {
            @Override
            public void run() {
                // The Google id is read first and the Huawei id second, both on this same
                // background thread; the callback waits until both reads have returned.
                final OpenUDID openUDID = new OpenUDID(read(true), read(false));
                MRGSThreadUtil.invokeInUiThread(new Runnable() {
                    @Override
                    public void run() {
                        callback.result(openUDID);
                    }
                });
            }
        });
    }

    @NonNull
    private static String read(boolean google) {
        try {
            // The boolean picks the client, and the log message below uses it to name the
            // provider.
            AdvertisingIdClient client = google ? new GoogleAdvertisingIdClient() : new HuaweiAdvertisingIdClient();
            String id = client.getAdvertisingIdInfo(MRGService.getAppContext()).getId();
            return id == null ? "" : id;
        } catch (Throwable e) {
            MRGSLog.vp("OpenUDIDHelper no " + (google ? "Google" : "Huawei") + " advertising id: " + e.getMessage());
            return "";
        }
    }
}
