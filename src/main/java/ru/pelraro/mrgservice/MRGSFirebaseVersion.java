/*
 * Version and build constants reported by the module.
 */
package ru.pelraro.mrgservice;

public class MRGSFirebaseVersion {
    public static final String FRAMEWORK_VERSION = "4.5.3";
    public static final String PROTOCOL_VERSION = "5.0";
    public static final String FRAMEWORK_BUILD = "11314";
}
