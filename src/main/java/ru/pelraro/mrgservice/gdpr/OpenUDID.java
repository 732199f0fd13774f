package ru.pelraro.mrgservice.gdpr;

/**
 * The device's open UDIDs that the GDPR accept event carries: the Google and the Huawei advertising ids, empty
 * where the device has none.
 */
public class OpenUDID {
    public final String googleOpenUDID;
    public final String huaweiOpenUDID;

    public OpenUDID(String googleOpenUDID, String huaweiOpenUDID) {
        this.googleOpenUDID = googleOpenUDID;
        this.huaweiOpenUDID = huaweiOpenUDID;
    }
}
