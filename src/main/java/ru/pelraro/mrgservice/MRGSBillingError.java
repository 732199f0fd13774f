package ru.pelraro.mrgservice;

/**
 * The errors of the billings: of MRGS itself (0 cancelled or unknown, 1 no activity, 2 no user, 3 bad product or
 * request, or the server's code), and the codes that Google Play and the Galaxy Store answer.
 */
public class MRGSBillingError {
    public static MRGSError MRGSBillingError(int code, String text) {
        return new MRGSError(code, text);
    }

    public static MRGSError GoogleBillingError(int responseCode, String text) {
        return new MRGSError(responseCode, "Google Play: " + text);
    }

    public static MRGSError SamsungError(int code, String text) {
        return new MRGSError(code, "Galaxy Store: " + text);
    }
}
