package ru.pelraro.mrgservice;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * The billings' purchase log: the lines since the last purchase that ended; a failed purchase sends them with its
 * error to the MRGS server (action "BankPayLog").
 */
public class MRGSPayLog {
    private static final MRGSPayLog instance = new MRGSPayLog();

    private final List<String> lines = new ArrayList<>();

    public static MRGSPayLog instance() {
        return instance;
    }

    public static void log(String tag, String message) {
        MRGSLog.v(tag + " " + message);
        synchronized (instance) {
            instance.lines.add(tag + " " + message);
        }
    }

    public static void log(String tag, String message, MRGSPurchaseItem item) {
        log(tag, message + (item == null ? "" : ", " + item));
    }

    public synchronized void sendToServer(String error) {
        MRGSTransferManager.addToSendingBuffer(new MRGSMap("GET", new MRGSMap("action", "BankPayLog"))
                .addObject("POST", new MRGSMap("error", error).addObject("log", TextUtils.join("\n", lines))));
        lines.clear();
    }

    public synchronized void clear() {
        lines.clear();
    }
}
