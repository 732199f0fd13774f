/*
 * Reacts to DownloadManager's completion broadcast. It looks up the finished download by its id
 * and reports whether it succeeded, together with the last path segment of its URL as the
 * attachment id.
 */
package ru.pelraro.mrgservice.support.internal.common;

import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;

import androidx.annotation.NonNull;
import androidx.annotation.RestrictTo;

/**
 * Tells the support widget that a download ended (DownloadManager.ACTION_DOWNLOAD_COMPLETE): whether it succeeded,
 * and the attachment's id, the last path segment of the downloaded URL.
 */
@RestrictTo(RestrictTo.Scope.LIBRARY)
public class CompleteDownloadFileReceiver extends BroadcastReceiver {
    public interface OnCompleteDownloadListener {
        void onCompleteDownload(boolean success, @NonNull String attachmentId);
    }

    private final OnCompleteDownloadListener listener;

    public CompleteDownloadFileReceiver(OnCompleteDownloadListener listener) {
        this.listener = listener;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // A missing extra gives -1; if the query finds no row for the id, the listener is not
        // called.
        long id = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1);
        DownloadManager manager = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
        // The try-with-resources closes the cursor on every path, including when the listener
        // throws.
        try (Cursor cursor = manager.query(new DownloadManager.Query().setFilterById(id))) {
            // Only the first row is read; an empty or null cursor reports nothing.
            if (cursor != null && cursor.moveToFirst()) {
                int status = cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_STATUS));
                String url = cursor.getString(cursor.getColumnIndex(DownloadManager.COLUMN_URI));
                // Every status other than STATUS_SUCCESSFUL, failed for example, is reported as
                // false.
                listener.onCompleteDownload(status == DownloadManager.STATUS_SUCCESSFUL,
                        String.valueOf(Uri.parse(url).getLastPathSegment()));
            }
        }
    }
}
