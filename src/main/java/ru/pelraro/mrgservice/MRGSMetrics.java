package ru.pelraro.mrgservice;

/**
 * The SDK's usage metrics (metric id, value, level, object id); each is logged and sent to the MRGS server
 * (action "Metrics").
 */
public class MRGSMetrics {
    public static void addMetric(int metricId, int value, int level, int objectId) {
        MRGSLog.v("MRGSMetrics addMetric " + metricId + " " + value + " " + level + " " + objectId);
        MRGSTransferManager.addToSendingBuffer(new MRGSMap("GET", new MRGSMap("action", "Metrics"))
                .addObject("POST", new MRGSMap("metricId", metricId).addObject("value", value)
                        .addObject("level", level).addObject("objectId", objectId)));
    }
}
