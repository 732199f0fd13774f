/*
 * Downloads each bundle in the intent extras to its temp file and renames it to its final path,
 * reporting to the activity through local broadcasts. onHandleIntent first asks the server for
 * each entry's size to build a grand total, then downloads the entries in order and stops at the
 * first one that fails or is cancelled. The static flags are shared with the activity: stop()
 * raises mIsStop, which the read loop checks after each buffer, and isRunning reports whether the
 * service is alive. Progress reports are throttled and the speed is smoothed before each
 * broadcast.
 */
package custom.downloader;

import android.app.IntentService;
import android.content.Intent;
import android.os.Bundle;
import android.os.SystemClock;
import android.util.Log;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;

public class DownloadService extends IntentService {
    private static String TAG = "EvoDownloadService";
    /**
     * Volatile because the activity sets it on the main thread while the worker thread reads it.
     * onCreate resets it so that an earlier stop does not cancel a new run.
     */
    private static volatile Boolean mIsStop = false;
    private static Boolean mIsRunning = false;
    /**
     * Together with MIN_PROGRESS_TIME, this lets a report go out only after more than 4096 new
     * bytes and more than 500 ms since the last one.
     */
    private static long MIN_PROGRESS_STEP = 4096;
    private static long MIN_PROGRESS_TIME = 500;

    /**
     * Status codes the activity's receiver compares against the "status" extra.
     */
    public static final int DOWNLOAD_STATUS_FINISHED = 8344;
    public static final int DOWNLOAD_STATUS_FAILED = 8346;
    public static final int DOWNLOAD_STATUS_IN_PROGRESS = 8345;

    private long mBytesNotified = 0;
    private long mTimeLastNotification = 0;
    /**
     * Size of each entry, in the order of the extras; getTotalBytes() adds them up lazily into
     * mTotalBytes.
     */
    private ArrayList<Long> mTotalBytesList = new ArrayList();

    private long mMillisecondsAtSample = 0;
    private float mAverageDownloadSpeed = 0;
    private long mBytesAtSample = 0;
    private long mTotalBytes = 0;
    private long mTotalLoadedBytes = 0;
    private String mServerUrl = "";
    /**
     * Weight of the newest speed sample in the moving average; the other 0.95 comes from the
     * previous average.
     */
    private static float SMOOTHING_FACTOR = 0.05f;


    public static boolean isRunning()
    {
        return mIsRunning;
    }

    public DownloadService() {
        super("DownloadService");
    }

    public static void stop()
    {
        mIsStop = true;
    }

    @Override
    public void onCreate(){
        super.onCreate();
        Log.d(TAG, "Service Started.");
        mIsRunning = true;
        mIsStop = false;
    }

    @Override
    public void onDestroy(){
        super.onDestroy();
        Log.d(TAG, "Service Stopped.");
        mIsRunning = false;
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        Log.d(TAG, "get intent");

        // The per-run state is reset because one service instance can handle several intents in
        // turn.
        mTotalBytesList.clear();
        mMillisecondsAtSample = 0;
        mAverageDownloadSpeed = 0;
        mBytesAtSample = 0;
        mTotalBytes = 0;
        mTotalLoadedBytes = 0;
        mServerUrl = Helper.getServerUrl(this);

        Bundle extras = intent.getExtras();

        // First pass: every extra is read as a Bundle, and its size is looked up before any
        // download so the percentage uses the grand total.
        for(String key: extras.keySet()) {
            Bundle bundle = extras.getBundle(key);
            mTotalBytesList.add(this.getTotalBytes(bundle));
        }

        int i = 0;
        for(String key: extras.keySet()) {
            Bundle bundle = extras.getBundle(key);
            // download has already broadcast a failure or seen a cancel, so this only ends the
            // run.
            if (!this.download(bundle, i)) {
                return;
            }
            i++;
        }

        Log.d(TAG, "completed");
        sendStatus(DOWNLOAD_STATUS_FINISHED);
        stopSelf();
    }

    private void sendStatus(int status) {
        Intent localIntent
                = new Intent(CustomDownloaderActivity.RECEIVE_DOWNLOAD_STATUS);
        localIntent.putExtra("status", status);
        LocalBroadcastManager.getInstance(this).sendBroadcast(localIntent);
    }

    private void sendStatus(int status, int progress, long loadedBytes, long totalBytes, long timeRemaining, float speed) {
        Intent intent = new Intent(CustomDownloaderActivity.RECEIVE_DOWNLOAD_STATUS);
        intent.putExtra("status", status);
        intent.putExtra("progress", progress);
        intent.putExtra("loadedBytes", loadedBytes);
        intent.putExtra("totalBytes", totalBytes);
        intent.putExtra("timeRemaining", timeRemaining);
        intent.putExtra("speed", speed);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    private String getObbUrl(Bundle data) {
        // a mirror from the server list replaces the default base of the url
        String url = data.getString("url");
        // Keeps only the file name after the last slash. For a url ending in /main.obb and a
        // server url S, the result is S followed by main.obb, so S must end with its own slash.
        return mServerUrl.isEmpty() ? url : mServerUrl + url.substring(url.lastIndexOf('/') + 1);
    }

    /**
     * Returns the final file's length if it already exists and is non-empty. Otherwise it asks the
     * server, and any exception gives -1.
     */
    private long getTotalBytes(Bundle data) {
        String obbPath = getObbUrl(data);
        String obbTempPath = data.getString("temp");
        String obbFilePath = data.getString("path");

        File ofile = new File(obbFilePath);

        if (ofile.exists() && ofile.length() > 0) {
            return ofile.length();
        }

        long fileSize = -1;
        try {
            File file = new File(obbTempPath);
            URL url = new URL(obbPath);
            URLConnection connection = url.openConnection();

            // disable gzip compression for get actual file sizes
            connection.setRequestProperty("Accept-Encoding", "identity");
            if (file.exists()) {
                Log.d(TAG, "temp file exists");
                // Asks only for the bytes after those already in the temp file.
                connection.setRequestProperty("Range", "bytes=" + file.length() + "-");
            }

            connection.connect();
            fileSize = connection.getContentLength();
            // A Content-Range header means the server honoured the range, so the content length
            // covers only the rest: 300 bytes on disk plus 700 remaining gives 1000.
            if (fileSize >= 0 && file.exists() && connection.getHeaderField("Content-Range") != null) {
                fileSize += file.length();
            }
            ((HttpURLConnection) connection).disconnect();
        } catch (Exception e) {
            return -1;
        }

        return fileSize;
    }

    /**
     * Sums the per-entry sizes once and caches the result; while the sum is 0, it is computed
     * again on each call.
     */
    private long getTotalBytes() {
        if (this.mTotalBytes == 0) {
            for (int i = 0; i < this.mTotalBytesList.size(); i++) {
                this.mTotalBytes += this.mTotalBytesList.get(i);
            }
        }
        return this.mTotalBytes;
    }

    /**
     * With the throttle, a 9000-byte jump 600 ms after the last report is sent, but a jump of 9000
     * bytes after only 300 ms is skipped.
     */
    private void reportProgress(long bytesLoaded) {
        long currTime = System.currentTimeMillis();
        if ((bytesLoaded - mBytesNotified) > this.MIN_PROGRESS_STEP
                && (currTime - mTimeLastNotification) > this.MIN_PROGRESS_TIME) {
            mBytesNotified = bytesLoaded;
            mTimeLastNotification = currTime;
            updateProgress(bytesLoaded);
        }
    }

    /**
     * Speed is in bytes per millisecond, measured on the uptime clock. The first call only records
     * a sample, so it reports a speed of 0 and a remaining time of -1.
     */
    public void updateProgress(long progress) {
        long totalBytes = getTotalBytes();

        long timeRemaining = -1;
        long now = SystemClock.uptimeMillis();
        if (0 != mMillisecondsAtSample) {
            float currentSpeedSample = (float) (progress - mBytesAtSample) / (float)(now - mMillisecondsAtSample);
            if (0 != mAverageDownloadSpeed) {
                // Example: an average of 8 and a new sample of 10 give 0.05 × 10 + 0.95 × 8 = 8.1
                // bytes per ms.
                mAverageDownloadSpeed = SMOOTHING_FACTOR * currentSpeedSample + (1 - SMOOTHING_FACTOR) * mAverageDownloadSpeed;
            } else {
                mAverageDownloadSpeed = currentSpeedSample;
            }

            // The remaining time is in milliseconds: the bytes still to come divided by the
            // averaged speed.
            timeRemaining = (long) ((totalBytes - progress) / mAverageDownloadSpeed);
        }

        mMillisecondsAtSample = now;
        mBytesAtSample = progress;
        // 100L makes the product a long before the division; 250 of 1000 bytes gives 25.
        int percent = (int) (100L * progress / totalBytes);

        this.sendStatus(DOWNLOAD_STATUS_IN_PROGRESS, percent, progress, totalBytes, timeRemaining, mAverageDownloadSpeed);
    }

    private Boolean download(Bundle data, int index) {
        String obbPath = getObbUrl(data);
        String obbTempPath = data.getString("temp");
        String obbFilePath = data.getString("path");

        File ofile = new File(obbFilePath);

        // A final file that already exists is treated as done, and any temp file left beside it is
        // removed.
        if (ofile.exists() && ofile.length() > 0) {
            File ofileTmp = new File(obbTempPath);
            if (ofileTmp.exists()) {
                ofileTmp.delete();
            }
            return true;
        }

        long loadedBytes = 0;
        long fileSize;
        try {
            File file = new File(obbTempPath);

            URL url = new URL(obbPath);
            URLConnection connection = url.openConnection();

            // disable gzip compression for get actual file sizes
            connection.setRequestProperty("Accept-Encoding", "identity");
            if (file.exists()) {
                Log.d(TAG, "temp file exists");
                connection.setRequestProperty("Range", "bytes=" + file.length() + "-");
            }

            connection.connect();
            fileSize = connection.getContentLength();

            // download the file
            InputStream input = new BufferedInputStream(connection.getInputStream());

            OutputStream output;
            if (file.exists()) {
                Log.d(TAG, "temp file exists");
                String byterange = connection.getHeaderField("Content-Range");
                // The server honoured the range, so the download appends to the temp file. Without
                // that header, the whole file is sent again and the temp file is overwritten.
                if (byterange != null) {
                    // temp file  exists and no gzip compression
                    loadedBytes = file.length();
                    if (fileSize >= 0) {
                        fileSize += loadedBytes;
                    }
                    // Bytes already on disk count toward overall progress, so the percentage
                    // continues from where the earlier attempt stopped.
                    mTotalLoadedBytes += loadedBytes;
                    Log.d(TAG, "temp file resume loading");
                    output = new FileOutputStream(obbTempPath, true);
                } else {
                    Log.d(TAG, "temp file start again loading");
                    output = new FileOutputStream(obbTempPath);
                }
            } else {
                Log.d(TAG, "temp file create new");
                output = new FileOutputStream(obbTempPath);
            }

            byte buffer[] = new byte[8192];

            int count;

            while ((count = input.read(buffer)) != -1) {

                loadedBytes += count;
                mTotalLoadedBytes += count;

                output.write(buffer, 0, count);

                reportProgress(mTotalLoadedBytes);

                // Cancellation is checked after each buffer is written; the temp file is kept and
                // no status is broadcast.
                if (mIsStop) {
                    output.close();
                    input.close();
                    stopSelf();
                    return false;
                }
            }

            output.flush();
            output.close();
            input.close();
        } catch (IOException e) {
            e.printStackTrace();
            Log.d(TAG, "error");
            sendStatus(DOWNLOAD_STATUS_FAILED);
            stopSelf();
            return false;
        }

        File ofileTmp = new File(obbTempPath);

        // When the server gave a length, the loaded byte count must match it exactly; an empty or
        // missing temp file also fails. The temp file is deleted so the next attempt starts over.
        if ((fileSize >= 0 && loadedBytes != fileSize) || !(ofileTmp.exists() && ofileTmp.length() > 0)) {
            if (ofileTmp.exists()) {
                ofileTmp.delete();
            }
            sendStatus(DOWNLOAD_STATUS_FAILED);
            stopSelf();
            return false;
        }

        // The final path appears only after all the checks pass, which keeps a partial file from
        // being taken as complete later.
        if (!ofileTmp.renameTo(ofile)) {
            sendStatus(DOWNLOAD_STATUS_FAILED);
            stopSelf();
            return false;
        }

        return true;
    }
}
