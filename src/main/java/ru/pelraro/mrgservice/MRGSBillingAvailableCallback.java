package ru.pelraro.mrgservice;

/**
 * Told whether the store can take payments.
 */
public interface MRGSBillingAvailableCallback {
    void onAvailable(boolean available);
}
