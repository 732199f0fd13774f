/*
 * Shows a landscape screen where the user starts, watches and cancels the download of the
 * expansion files, driven by status broadcasts from DownloadService. Pressing OK checks the
 * storage permission (above API 22), and then startDownload deletes unrelated files from the
 * expansion folder, checks free space, registers the local receiver and starts the service with a
 * bundle holding url, temp and final path. The receiver sends each broadcast by its status extra
 * to onFailed, onFinished or onProgress. These update the views and, while the activity is
 * stopped, a single progress notification. On finish it opens LoadingActivity and closes itself;
 * on destroy it stops the service and unregisters the receiver.
 */
package custom.downloader;

import android.Manifest;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.my.evolution2.nativelibrary.LoadingActivity;

import global.utility.AppUtility;

import java.io.File;

public class CustomDownloaderActivity extends AppCompatActivity implements View.OnClickListener {

    private static String TAG = "EvoDownloaderActivity";
    /**
     * Base address for downloads: startDownload appends the main obb file name to it, and
     * DownloadService may swap this base for a server url from Helper.
     */
    private static String URL = "http://downloads.example/shr/g/obb/";

    private Button btnOk;
    private Button btnCancel;
    private ProgressBar progressBar;

    private TextView msgTxtView;
    private TextView networkTypeTextView;
    private TextView roamingTextView;

    private TextView mProgressTextView;
    private TextView mSpeedTextView;
    private TextView mTimeRemainingTextView;

    /**
     * Request code that onRequestPermissionsResult matches so that a granted storage permission
     * resumes startDownload.
     */
    public static final int WRITE_EXTERNAL_STORAGE_REQUEST_CODE = 101;

    private BroadcastReceiver mReceiver;

    /**
     * Action shared with DownloadService.sendStatus; the receiver's filter and the service's
     * broadcasts must use this same value or no update arrives.
     */
    public static final String RECEIVE_DOWNLOAD_STATUS = "com.my.evolution2.RECEIVE_DOWNLOAD_STATUS";
    /**
     * One fixed id, so each notify call replaces the previous notification and hideNotification
     * can cancel it.
     */
    public static final int DOWNLOADING_NOTIFY_ID = 8355;

    private NotificationCompat.Builder mNotifyBuilder;
    private NotificationManager mNotificationManager;
    /**
     * True only from onStop until the next onStart, so notifications are posted only while the
     * screen is not visible.
     */
    private Boolean mIsShowNotification = false;
    /**
     * Set by onFinished so that onDestroy keeps the final notification instead of cancelling it.
     */
    private Boolean mIsCompleted = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.d(TAG, "onCreate");

        mNotificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // One builder is reused for every notification; later calls change only its text, progress
        // and tap target.
        mNotifyBuilder = new NotificationCompat.Builder(this)
                .setContentTitle(getString(AppUtility.getResourceIdentifier(this, "app_name", "string")))
                .setContentText("Downloading...")
                .setSmallIcon(AppUtility.getResourceIdentifier(this, "iconnotify_small", "drawable"));



        // CLEAR_TOP with SINGLE_TOP brings back the existing instance when the notification is
        // tapped, rather than stacking a new copy.
        Intent intent = new Intent(this, CustomDownloaderActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP |
                Intent.FLAG_ACTIVITY_SINGLE_TOP);

        PendingIntent pendingIntent =
                PendingIntent.getActivity(
                        this,
                        0,
                        intent,
                        0
                );
        mNotifyBuilder.setContentIntent(pendingIntent);
        mNotifyBuilder.setOngoing(true);

        setupDownloaderUI();
        // Created here but registered only in startDownload; a broadcast without a status extra
        // counts as a failure because of the default value.
        mReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (intent.getAction().equals(RECEIVE_DOWNLOAD_STATUS)) {
                    int status = intent.getIntExtra("status", DownloadService.DOWNLOAD_STATUS_FAILED);
                    if (status == DownloadService.DOWNLOAD_STATUS_FAILED) {
                        onFailed();
                    } else if (status == DownloadService.DOWNLOAD_STATUS_FINISHED) {
                        onFinished();
                    } else if (status == DownloadService.DOWNLOAD_STATUS_IN_PROGRESS) {
                        onProgress(intent);
                    }
                }
            }
        };


        // The service's static running flag outlives this activity, so a recreated screen goes
        // straight to the progress layout while a download is under way.
        if (DownloadService.isRunning()) {
            showLoadingUI();
        }
    }

    /**
     * Returns to the OK layout with the failure text so the user can retry, and updates the
     * notification if the screen is hidden.
     */
    private void onFailed()
    {
        showConfirmUI(getString(AppUtility.getResourceIdentifier(this, "installer_download_failed", "string")));
        showNotification("Failed");
    }

    /**
     * The flag is set first so that the onDestroy that follows finish() leaves the completed
     * notification in place.
     */
    private void onFinished()
    {
        mIsCompleted = true;

        // The notification's tap target is switched to LoadingActivity before the last post,
        // because this activity is closed a few lines later.
        Intent intent = new Intent(this, LoadingActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP |
                Intent.FLAG_ACTIVITY_SINGLE_TOP);

        PendingIntent pendingIntent =
                PendingIntent.getActivity(
                        this,
                        0,
                        intent,
                        0
                );
        mNotifyBuilder.setContentIntent(pendingIntent);

        // A value of 100 fills the bar; like every notification here, it appears only if the
        // activity is stopped.
        showNotification("Completed", 100);

        Intent loadingIntent = new Intent(this, LoadingActivity.class);
        loadingIntent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        startActivity(loadingIntent);
        finish();
    }

    /**
     * Extras come from DownloadService.updateProgress. The speed is in bytes per millisecond, and
     * timeRemaining is -1 until the service has taken a second speed sample.
     */
    private void onProgress(Intent intent)
    {
        final int progress = intent.getIntExtra("progress", 0);
        final long loadedBytes = intent.getLongExtra("loadedBytes", 0);
        final long totalBytes = intent.getLongExtra("totalBytes", 0);
        final long timeRemaining = intent.getLongExtra("timeRemaining", 0);
        final float speed = intent.getFloatExtra("speed", 0);

        // The views are changed through runOnUiThread so these updates run on the main thread.
        this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                progressBar.setIndeterminate(false);

                progressBar.setProgress(progress);
                mProgressTextView.setText(Helper.bytesToHuman(loadedBytes) + "/" + Helper.bytesToHuman(totalBytes));
                // Converts bytes per millisecond to bytes per second, e.g. 2.5 becomes 2500 before
                // Helper.bytesToHuman formats it.
                mSpeedTextView.setText(Helper.bytesToHuman((long) (speed * 1000)) + "/s");
                mTimeRemainingTextView.setText(Helper.timeToHuman(timeRemaining));

                showNotification("Downloading " + progress + "%", progress);
            }
        });
    }

    /**
     * Only sets the service's stop flag; the service leaves its read loop after the next buffer it
     * writes.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.d(TAG, "onDestroy");
        DownloadService.stop();
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mReceiver);
        if (!this.mIsCompleted) {
            hideNotification();
        }
    }

    /**
     * Refreshes the roaming and network labels each time the screen becomes visible; if none of
     * the three network checks matches, the network label keeps its old text.
     */
    @Override
    protected void onStart() {
        super.onStart();
        Log.d(TAG, "onStart");
        if (Connectivity.isConnectedRoaming(this)) {
            roamingTextView.setText(getString(AppUtility.getResourceIdentifier(this, "installer_roaming_on", "string")));
        } else {
            roamingTextView.setText(getString(AppUtility.getResourceIdentifier(this, "installer_roaming_off", "string")));
        }
        if (!Connectivity.isConnected(this)) {
            networkTypeTextView.setText(getString(AppUtility.getResourceIdentifier(this, "installer_network_type_none", "string")));
        } else if (Connectivity.isConnectedWifi(this)) {
            networkTypeTextView.setText(getString(AppUtility.getResourceIdentifier(this, "installer_network_type_wifi", "string")));
        } else if (Connectivity.isConnectedMobile(this)) {
            networkTypeTextView.setText(getString(AppUtility.getResourceIdentifier(this, "installer_network_type_mobile", "string")));
        }

        // The download is now shown on screen, so the notification flag is cleared and any posted
        // notification is removed.
        mIsShowNotification = false;
        hideNotification();
    }

    @Override
    protected void onStop() {
        super.onStop();
        Log.d(TAG, "onStop");
        // From here on, progress broadcasts are mirrored into the notification until onStart
        // clears the flag again.
        mIsShowNotification = true;
    }

    @Override
    protected void onPause() {
        super.onPause();
        Log.d(TAG, "onPause");
    }

    @Override
    protected void onResume() {
        super.onResume();
        Log.d(TAG, "onResume");
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        Log.d(TAG, "onConfigurationChanged");
    }

    @Override
    public void onClick(View view) {
        if (view == btnOk) {
            // Runtime permission requests are needed only from API 23 on; older devices get the
            // permission at install time and start at once.
            if (Build.VERSION.SDK_INT > android.os.Build.VERSION_CODES.LOLLIPOP_MR1) {
                if (!checkIfAlreadyHavePermission()) {
                    requestForSpecificPermission();
                } else {
                    startDownload();
                }
            } else {
                startDownload();
            }
        } else if (view == btnCancel) {
            cancelDownload();
        }
    }

    private void requestForSpecificPermission() {
        ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, WRITE_EXTERNAL_STORAGE_REQUEST_CODE);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
            case WRITE_EXTERNAL_STORAGE_REQUEST_CODE:
                // A denied or empty result does nothing, so the OK layout stays in place for
                // another try.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startDownload();
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    private boolean checkIfAlreadyHavePermission() {
        int result = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (result == PackageManager.PERMISSION_GRANTED) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Does nothing unless the screen is hidden and both notification objects exist; sets a
     * determinate bar with a maximum of 100.
     */
    private void showNotification(String contentText, int progress)
    {
        if (this.mIsShowNotification && null != this.mNotifyBuilder && null != this.mNotificationManager) {
            this.mNotifyBuilder.setContentText(contentText)
                    .setProgress(100, progress, false);
            this.mNotificationManager.notify(DOWNLOADING_NOTIFY_ID, this.mNotifyBuilder.build());
        }
    }

    /**
     * Text-only variant: the builder keeps whatever progress value it was last given.
     */
    private void showNotification(String contentText)
    {
        if (this.mIsShowNotification && null != this.mNotifyBuilder && null != this.mNotificationManager) {
            this.mNotifyBuilder.setContentText(contentText);
            this.mNotificationManager.notify(DOWNLOADING_NOTIFY_ID, this.mNotifyBuilder.build());
        }
    }

    private void hideNotification() {
        if (null != this.mNotificationManager) {
            this.mNotificationManager.cancel(DOWNLOADING_NOTIFY_ID);
        }
    }

    /**
     * Views are found by resource name at runtime through AppUtility.getResourceIdentifier, not by
     * generated constants. Click listeners are attached only to buttons that were found. The
     * orientation is locked to landscape.
     */
    private void setupDownloaderUI() {
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
        setContentView(AppUtility.getResourceIdentifier(this, "installer_main", "layout"));

        btnOk = findViewById(AppUtility.getResourceIdentifier(this, "installerBtnOk", "id"));
        btnCancel = findViewById(AppUtility.getResourceIdentifier(this, "installerBtnCancel", "id"));
        progressBar = findViewById(AppUtility.getResourceIdentifier(this, "installerProgressBar", "id"));
        msgTxtView = findViewById(AppUtility.getResourceIdentifier(this, "installerMsgTxtView", "id"));

        networkTypeTextView = findViewById(AppUtility.getResourceIdentifier(this, "networkTypeTextView", "id"));
        roamingTextView = findViewById(AppUtility.getResourceIdentifier(this, "roamingTextView", "id"));
        mProgressTextView = findViewById(AppUtility.getResourceIdentifier(this, "progressTextView", "id"));
        mSpeedTextView = findViewById(AppUtility.getResourceIdentifier(this, "speedTextView", "id"));
        mTimeRemainingTextView = findViewById(AppUtility.getResourceIdentifier(this, "timeRemainingTextView", "id"));

        if (btnOk != null) {
            btnOk.setOnClickListener(this);
        }
        if (btnCancel != null) {
            btnCancel.setOnClickListener(this);
        }
    }

    private void startDownload() {
        showLoadingUI();

        LocalBroadcastManager bManager = LocalBroadcastManager.getInstance(this);
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(RECEIVE_DOWNLOAD_STATUS);
        // Unregistering first keeps repeated presses of OK from registering the same receiver
        // twice.
        bManager.unregisterReceiver(mReceiver);
        bManager.registerReceiver(mReceiver, intentFilter);

        String expansionFilePath = AppUtility.getExpansionFilePath(this);
        String obbMain = AppUtility.getMainObbPath(this);
        String obbPatch = AppUtility.getPatchObbPath(this);
        String tempMain = obbMain + ".download";
        String tempPatch = obbPatch + ".download";

        // delete old files
        File dir = new File(expansionFilePath);
        // mkdirs makes sure the folder exists. Every entry other than the two final and two temp
        // paths is then deleted, so stale files do not use up the space checked below.
        dir.mkdirs();
        if (dir.isDirectory()) {
            String[] children = dir.list();
            for (int i = 0; i < children.length; i++) {
                File f = new File(dir, children[i]);
                String filePath = f.getPath();
                if (!filePath.equals(obbMain) && !filePath.equals(tempMain) && !filePath.equals(obbPatch) && !filePath.equals(tempPatch)) {
                    f.delete();
                }
            }
        }

        // required 500Mb free disk space
        long requireBytes = (long) 500 * 1024 * 1024;
        long freeBytes = Helper.getAvailableBytes(expansionFilePath);
        long spaceUsed = new File(obbMain).length() + new File(obbPatch).length() + new File(tempPatch).length() + new File(tempMain).length();

        // Files already present count toward the 500 MiB requirement. For example, with 100 MiB
        // used and 300 MiB free, the result is 524288000 − 104857600 − 314572800 = 104857600
        // bytes, which is more than zero, so the shortage of 100 MiB is shown and no download
        // starts.
        long diffSpace = requireBytes - spaceUsed - freeBytes;

        Log.d(TAG, "Space used: " + spaceUsed + " free " + freeBytes);
        if (diffSpace > 0) {
            showConfirmUI(String.format(getString(AppUtility.getResourceIdentifier(this, "installer_not_enough_disk_space", "string")), Helper.bytesToHuman(diffSpace)));
            return;
        }

        // The bar stays indeterminate until the first progress broadcast sets a real value.
        progressBar.setIndeterminate(true);

        Intent intent = new Intent(getApplicationContext(), DownloadService.class);
        final Bundle mainBundle = new Bundle();
        // The service downloads every bundle found in the intent extras; here there is one, under
        // the key "main", holding the source url, the temp path and the final path.
        File file = new File(obbMain);
        String url = URL + file.getName();
        Log.i(TAG, "obbPath: " + url);
        mainBundle.putString("url", url);
        mainBundle.putString("temp", tempMain);
        mainBundle.putString("path", obbMain);
        intent.putExtra("main", mainBundle);

        startService(intent);
    }

    /**
     * The service keeps its partial temp file and sends no broadcast when it is stopped, so the OK
     * layout is set here and a later OK resumes from that file.
     */
    private void cancelDownload() {
        DownloadService.stop();
        showConfirmUI(getString(AppUtility.getResourceIdentifier(this, "installer_download_allow", "string")));
    }

    /**
     * Switches to the downloading layout: OK is hidden, Cancel and the progress views are shown,
     * and the bar is reset to zero.
     */
    private void showLoadingUI() {
        btnOk.setVisibility(View.GONE);
        progressBar.setVisibility(View.VISIBLE);
        progressBar.setProgress(0);
        btnCancel.setVisibility(View.VISIBLE);

        mProgressTextView.setVisibility(View.VISIBLE);
        mSpeedTextView.setVisibility(View.VISIBLE);
        mTimeRemainingTextView.setVisibility(View.VISIBLE);

        msgTxtView.setText(getString(AppUtility.getResourceIdentifier(this, "installer_download_progress", "string")));
    }

    /**
     * Switches to the prompt layout: OK is shown with msg, and Cancel and the progress views are
     * hidden.
     */
    private void showConfirmUI(String msg) {
        btnOk.setVisibility(View.VISIBLE);
        progressBar.setVisibility(View.INVISIBLE);
        btnCancel.setVisibility(View.GONE);

        mProgressTextView.setVisibility(View.INVISIBLE);
        mSpeedTextView.setVisibility(View.GONE);
        mTimeRemainingTextView.setVisibility(View.GONE);

        msgTxtView.setText(msg);
    }
}
