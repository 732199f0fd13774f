/*
 * An eagerly made singleton whose methods each write one verbose log line naming the SDK call that
 * was made.
 */
package ru.pelraro.mrgservice;

/**
 * Logs which SDK features the app has called, to check the integration.
 */
public class MRGSIntegrationCheck {
    /**
     * Created when the class loads, so getInstance never returns null and every caller shares it.
     */
    private static final MRGSIntegrationCheck instance = new MRGSIntegrationCheck();

    public static MRGSIntegrationCheck getInstance() {
        return instance;
    }

    public void loadBankProductsCalled() {
        MRGSLog.v("MRGSIntegrationCheck bank products loaded");
    }

    public void bankBuyProductCalled() {
        MRGSLog.v("MRGSIntegrationCheck bank buy called");
    }

    public void bankRestoreProductsCalled() {
        MRGSLog.v("MRGSIntegrationCheck bank restore called");
    }

    public void pushNotificationsInitialized() {
        MRGSLog.v("MRGSIntegrationCheck push notifications initialized");
    }
}
