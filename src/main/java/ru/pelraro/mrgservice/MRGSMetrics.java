package ru.pelraro.mrgservice;

/**
 * The SDK's usage metrics (metric id, value, level, object id); they are logged.
 */
public class MRGSMetrics {
    public static void addMetric(int metricId, int value, int level, int objectId) {
        MRGSLog.v("MRGSMetrics addMetric " + metricId + " " + value + " " + level + " " + objectId);
    }
}
