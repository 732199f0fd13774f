package ru.pelraro.mrgservice.gdpr;

/**
 * Version of the GDPR agreement that the SDK shows.
 */
public class VersionHandler {
    private static final int DEFAULT_AGREEMENT_VERSION = 1;

    public int getAgreementVersion() {
        return DEFAULT_AGREEMENT_VERSION;
    }
}
