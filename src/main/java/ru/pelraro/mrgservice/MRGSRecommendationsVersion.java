/*
 * Holds the protocol, framework version and build strings that the recommendations module reports.
 */
package ru.pelraro.mrgservice;

public class MRGSRecommendationsVersion {
    static public final String PROTOCOL_VERSION = "5.0";
    static public final String FRAMEWORK_VERSION = "4.5.3";
    static public final String FRAMEWORK_BUILD = "11314";
}
