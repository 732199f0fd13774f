/*
 * Downloads a file linked from a web page through the system DownloadManager, but first makes sure
 * the app can write to external storage. A caller launches it with startDownload, which packs the
 * URL, user agent, content disposition, MIME type and params into one nested Bundle. onCreate
 * checks that Bundle and then either downloads at once or starts a permission path: a rationale
 * screen, the runtime prompt, or an app-settings screen. Results come back through
 * onRequestPermissionsResult or onActivityResult, and each of these either calls downloadFile or
 * finishes. downloadFile finishes after enqueuing. A flag kept in shared preferences records that
 * a rationale was shown, which is how a first request is told apart from a permanently denied one.
 */
package ru.pelraro.mrgservice.support.internal.ui.support.v2;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.DownloadManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.Settings;
import android.text.TextUtils;
import android.webkit.CookieManager;
import android.webkit.URLUtil;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;

import ru.pelraro.mrgservice.MRGSLog;
import ru.pelraro.mrgservice.MRGService;
import ru.pelraro.mrgservice.support.R;
import ru.pelraro.mrgservice.support.internal.common.StartDownloadFileReceiver;
import ru.pelraro.mrgservice.support.internal.utils.PermissionUtils;
import ru.pelraro.mrgservice.utils.MyComSupportParams;

public class FileDownloaderActivity extends Activity {

    private static final String TAG = FileDownloaderActivity.class.getSimpleName();

    /**
     * These keys name entries inside the nested Bundle. All values travel under EXTRA_DATA rather
     * than as top-level intent extras, so onCreate and downloadFile both read them back through
     * getParcelableExtra(EXTRA_DATA).
     */
    private static final String EXTRA_DATA = "data";
    private static final String EXTRA_URL = "url";
    private static final String EXTRA_USER_AGENT = "userAgent";
    private static final String EXTRA_CONTENT_DISPOSITION = "contentDisposition";
    private static final String EXTRA_MIME_TYPE = "mimeType";
    private static final String EXTRA_PARAMS = "params";

    /**
     * Request code passed to ActivityCompat.requestPermissions and matched in
     * onRequestPermissionsResult.
     */
    private static final int REQUEST_PERMISSION = 1002;

    /**
     * Request code for the custom rationale activity started by showRequestPermissionRationale. A
     * RESULT_OK from it means the user agreed to see the system prompt.
     */
    private static final int RESULT_FOR_REQUEST_RATIONAL = 1009;

    /**
     * Request code shared by the custom settings activity and the system app-details screen. When
     * either returns, the permission is checked again instead of relying on the result code.
     */
    private static final int RESULT_FOR_REQUEST_SETTING = 1011;

    /**
     * Set in onCreate only after the non-empty check passes, and downloadFile parses it without
     * checking again.
     */
    private String url;
    /**
     * Non-null once onCreate gets past its checks. It supplies the optional custom activities,
     * dialog themes and texts for both permission screens.
     */
    private MyComSupportParams params;

    /**
     * The params object is stored with putParcelable and read back with getParcelable in onCreate,
     * so it crosses the activity boundary as a Parcelable.
     */
    static void startDownload(@NonNull Context context, @NonNull String url, @NonNull String userAgent, @NonNull String contentDisposition, @NonNull String mimeType, @NonNull MyComSupportParams params) {
        Bundle bundle = new Bundle();
        bundle.putString(EXTRA_URL, url);
        bundle.putString(EXTRA_USER_AGENT, userAgent);
        bundle.putString(EXTRA_CONTENT_DISPOSITION, contentDisposition);
        bundle.putString(EXTRA_MIME_TYPE, mimeType);
        bundle.putParcelable(EXTRA_PARAMS, params);

        Intent intent = new Intent(context, FileDownloaderActivity.class);
        intent.putExtra(EXTRA_DATA, bundle);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Each of the three checks below finishes the activity and returns, so the permission flow
        // starts only when a Bundle, a non-empty URL and params are all present.
        Bundle data = getIntent().getParcelableExtra(EXTRA_DATA);
        if (data == null) {
            MRGSLog.vp(TAG + " Bundle is null");
            finish();
            return;
        }

        url = data.getString(EXTRA_URL);
        if (TextUtils.isEmpty(url)) {
            MRGSLog.vp(TAG + " Url cannot be null or empty");
            finish();
            return;
        }

        params = data.getParcelable(EXTRA_PARAMS);
        if (params == null) {
            MRGSLog.vp(TAG + " Extra params is null.");
            finish();
            return;
        }

        // Worked cases: on a first launch nothing has been asked yet, so rationale is false and
        // the flag is false, and requestPermission runs. After one denial, rationale is true, so
        // the flag is stored and the rationale is shown. After a permanent denial, rationale is
        // false but the flag is true, so the settings window opens because the system prompt would
        // no longer appear.
        if (PermissionUtils.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            downloadFile();
        } else {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // The flag is written before the rationale is shown and is not cleared anywhere in
                // this class. Later launches where the system stops offering a rationale therefore
                // fall through to the settings window.
                MRGService.getSharedPreferences("permissions")
                        .edit()
                        .putBoolean("permissionRationaleShowed", true)
                        .apply();
                showRequestPermissionRationale();
            } else {
                boolean permissionRationaleShowed = MRGService.getSharedPreferences("permissions").getBoolean("permissionRationaleShowed", false);
                if (!permissionRationaleShowed) {
                    requestPermission();
                } else {
                    showSettingWindow();
                }
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String permissions[], @NonNull int[] grantResults) {
        switch (requestCode) {
            case REQUEST_PERMISSION:
                // Only a single granted entry starts the download. A denial or an empty result
                // array, as when the prompt is interrupted, closes the activity.
                if (grantResults.length == 1 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    downloadFile();
                } else {
                    finish();
                }
                return;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // RESULT_OK from the custom rationale activity leads on to the system prompt. Any other
        // code, such as RESULT_CANCELED after a back press, ends the activity.
        if (requestCode == RESULT_FOR_REQUEST_RATIONAL) {
            if (resultCode == RESULT_OK) {
                requestPermission();
            } else {
                finish();
            }
            return;
        }

        if (requestCode == RESULT_FOR_REQUEST_SETTING) {
            // The settings screen does not report a grant through resultCode, so the permission is
            // checked directly. The same branch serves the custom settings activity.
            if (PermissionUtils.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                downloadFile();
            } else {
                finish();
            }
        }
    }

    private void downloadFile() {
        // Only url is kept in a field, so the other values are read from the intent again. If the
        // Bundle is missing, the activity finishes without downloading.
        Bundle data = getIntent().getParcelableExtra(EXTRA_DATA);
        if (data == null) {
            finish();
            return;
        }

        // A missing MIME type or user agent becomes an empty string, while contentDisposition may
        // stay null.
        String mimeType = data.getString(EXTRA_MIME_TYPE, "");
        String userAgent = data.getString(EXTRA_USER_AGENT, "");
        String contentDisposition = data.getString(EXTRA_CONTENT_DISPOSITION);

        Uri uri = Uri.parse(url);
        DownloadManager.Request request = new DownloadManager.Request(uri);
        request.setMimeType(mimeType);
        request.addRequestHeader("User-Agent", userAgent);
        // Forwards the WebView's cookies for this URL, so a download behind a session login is
        // sent with the same cookies the page had.
        request.addRequestHeader("Cookie", CookieManager.getInstance().getCookie(url));
        request.setDescription("Downloading file...");
        // The guessed name is used both as the notification title and as the file name in the
        // public Downloads directory. For example, .../files/report.pdf with no content
        // disposition gives report.pdf.
        String fileName = URLUtil.guessFileName(url, contentDisposition, mimeType);
        request.setTitle(fileName);
        request.allowScanningByMediaScanner();
        // The notification stays visible while the download runs and after it completes.
        request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
        request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, fileName);

        DownloadManager manager = (DownloadManager) getSystemService(Context.DOWNLOAD_SERVICE);
        manager.enqueue(request);

        // Reports the start with the URL's last path segment, which the support fragment passes to
        // its page as the attachment id; for example, .../attachments/42 gives "42". The activity
        // then finishes while the system service carries on the download by itself.
        StartDownloadFileReceiver.sendEvent(this, uri.getLastPathSegment());
        finish();
    }

    private void showRequestPermissionRationale() {
        // A custom activity class from params, resolved inside this app's package, replaces the
        // built-in dialog. Its result arrives in onActivityResult under
        // RESULT_FOR_REQUEST_RATIONAL.
        String className = params.getRequestRationalActivityClassName();
        if (!TextUtils.isEmpty(className)) {
            Intent intent = new Intent();
            intent.setComponent(new ComponentName(getPackageName(), className));
            startActivityForResult(intent, RESULT_FOR_REQUEST_RATIONAL);
            return;
        }
        AlertDialog.Builder builder;
        // A theme of 0 is treated as no theme, so the one-argument builder uses the default look.
        if (params.getRequestRationalDialogTheme() == 0) {
            builder = new AlertDialog.Builder(this);
        } else {
            builder = new AlertDialog.Builder(this, params.getRequestRationalDialogTheme());
        }

        String title;
        // Each of the four texts falls back to a string resource when params gives null or an
        // empty string.
        String titleFromParams = params.getWritePermissionRationaleTitle();
        if (TextUtils.isEmpty(titleFromParams)) {
            title = getString(R.string.mrgs_support_write_permission_rationale_title);
        } else {
            title = titleFromParams;
        }

        String message;
        String messageFromParams = params.getWritePermissionRationaleMessage();
        if (TextUtils.isEmpty(messageFromParams)) {
            message = getString(R.string.mrgs_support_write_permission_rationale_message);
        } else {
            message = messageFromParams;
        }

        String okButton;
        String okButtonFromParams = params.getWritePermissionRationaleOkButton();
        if (TextUtils.isEmpty(okButtonFromParams)) {
            okButton = getString(R.string.mrgs_support_ok);
        } else {
            okButton = okButtonFromParams;
        }

        String cancelButton;
        String cancelButtonFromParams = params.getWritePermissionRationaleCancelButton();
        if (TextUtils.isEmpty(cancelButtonFromParams)) {
            cancelButton = getString(R.string.mrgs_support_cancel);
        } else {
            cancelButton = cancelButtonFromParams;
        }

        // OK asks for the permission. Cancel, or cancelling with back (allowed by
        // setCancelable(true)), finishes the activity so it does not stay open behind a dismissed
        // dialog.
        builder.setTitle(title)
                .setMessage(message)
                .setCancelable(true)
                .setPositiveButton(okButton, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        requestPermission();
                    }
                })
                .setNegativeButton(cancelButton, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        finish();
                    }
                })
                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        finish();
                    }
                });
        AlertDialog dialog = builder.create();
        // Touching outside the dialog does not close it, so only the buttons or back can leave it.
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();
    }

    private void showSettingWindow() {
        // Used when the system prompt will no longer appear. It follows the same steps as the
        // rationale flow, but its positive button opens this app's settings.
        String className = params.getRequestSettingClassName();
        if (!TextUtils.isEmpty(className)) {
            Intent intent = new Intent();
            intent.setComponent(new ComponentName(getPackageName(), className));
            startActivityForResult(intent, RESULT_FOR_REQUEST_SETTING);
            return;
        }

        AlertDialog.Builder builder;
        if (params.getRequestSettingsDialogTheme() == 0) {
            builder = new AlertDialog.Builder(this);
        } else {
            builder = new AlertDialog.Builder(this, params.getRequestSettingsDialogTheme());
        }

        String title;
        String titleFromParams = params.getWritePermissionSettingsTitle();
        if (TextUtils.isEmpty(titleFromParams)) {
            title = getString(R.string.mrgs_support_write_permission_settings_title);
        } else {
            title = titleFromParams;
        }

        String message;
        String messageFromParams = params.getWritePermissionSettingsMessage();
        if (TextUtils.isEmpty(messageFromParams)) {
            message = getString(R.string.mrgs_support_write_permission_settings_message);
        } else {
            message = messageFromParams;
        }

        String settingsButton;
        String settingsButtonFromParams = params.getWritePermissionSettingsSettingsButton();
        if (TextUtils.isEmpty(settingsButtonFromParams)) {
            settingsButton = getString(R.string.mrgs_support_settings);
        } else {
            settingsButton = settingsButtonFromParams;
        }

        String cancelButton;
        String cancelButtonFromParams = params.getWritePermissionSettingsCancelButton();
        if (TextUtils.isEmpty(cancelButtonFromParams)) {
            cancelButton = getString(R.string.mrgs_support_cancel);
        } else {
            cancelButton = cancelButtonFromParams;
        }

        builder.setTitle(title)
                .setMessage(message)
                .setCancelable(true)
                .setPositiveButton(settingsButton, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The package: URI opens this app's details page, where the user can grant
                        // the permission by hand. The result returns under
                        // RESULT_FOR_REQUEST_SETTING.
                        final Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:" + getPackageName()));
                        startActivityForResult(intent, RESULT_FOR_REQUEST_SETTING);
                    }
                })
                .setNegativeButton(cancelButton, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        finish();
                    }
                })
                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        finish();
                    }
                });
        AlertDialog dialog = builder.create();
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();
    }

    private void requestPermission() {
        // Does nothing when the permission is already held, so no onRequestPermissionsResult
        // callback follows in that case.
        if (!PermissionUtils.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    REQUEST_PERMISSION);
        }
    }
}
