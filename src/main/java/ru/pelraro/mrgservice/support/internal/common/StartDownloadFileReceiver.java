/*
 * Pairs a sender with a receiver over LocalBroadcastManager. sendEvent posts ACTION with the
 * attachment id, and an instance registered with LocalBroadcastManager for ACTION hands that id to
 * its listener.
 */
package ru.pelraro.mrgservice.support.internal.common;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import androidx.annotation.NonNull;
import androidx.annotation.RestrictTo;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

/** Tells the support widget that the download of an attachment started (local broadcast). */
@RestrictTo(RestrictTo.Scope.LIBRARY)
public class StartDownloadFileReceiver extends BroadcastReceiver {
    public static final String ACTION = "ru.pelraro.mrgservice.action.DOWNLOAD_START";
    private static final String EXTRA_ATTACHMENT_ID = "attachmentId";

    public interface OnStartDownloadListener {
        void onStartDownload(@NonNull String attachmentId);
    }

    private final OnStartDownloadListener listener;

    public StartDownloadFileReceiver(OnStartDownloadListener listener) {
        this.listener = listener;
    }

    public static void sendEvent(Context context, String attachmentId) {
        Intent intent = new Intent(ACTION).putExtra(EXTRA_ATTACHMENT_ID, attachmentId);
        // A local broadcast stays inside this process and reaches only receivers registered with
        // LocalBroadcastManager, not ones registered through a Context.
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String attachmentId = intent.getStringExtra(EXTRA_ATTACHMENT_ID);
        // An intent without the extra is dropped, which keeps the listener's non-null contract.
        if (attachmentId != null) {
            listener.onStartDownload(attachmentId);
        }
    }
}
