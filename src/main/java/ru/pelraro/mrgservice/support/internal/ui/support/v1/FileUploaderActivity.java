/*
 * Asks for read access to storage, lets the user pick any openable file and sends it with the
 * "postParams" extra to the support upload URL as a multipart POST on a background task. onCreate
 * takes one of three routes: pick at once when the permission is held, explain first when Android
 * says a rationale should be shown, or request straight away. The permission request, the
 * rationale or settings step and the picker all report back through onRequestPermissionsResult and
 * onActivityResult, which either move to the next step or finish. The static responseCallback is
 * read once, when the upload starts.
 */
package ru.pelraro.mrgservice.support.internal.ui.support.v1;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.text.TextUtils;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.RestrictTo;
import androidx.core.app.ActivityCompat;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.Scanner;

import ru.pelraro.mrgservice.MRGSLog;
import ru.pelraro.mrgservice.MRGSMyComSupport;
import ru.pelraro.mrgservice.MRGSThreadUtil;
import ru.pelraro.mrgservice.support.R;
import ru.pelraro.mrgservice.support.internal.utils.PermissionUtils;

/**
 * Uploads a file that the user picks to the helpdesk (the support settings' "uploadUrl"): gets the storage
 * permission (with the rationale and settings dialogs, or the activities, that the extras name), opens the
 * picker and POSTs the file as multipart with the "postParams"; the server's answer goes to responseCallback.
 */
@RestrictTo(RestrictTo.Scope.LIBRARY)
public class FileUploaderActivity extends Activity {
    /**
     * onUploadStart is called from onActivityResult before the work is queued, and
     * onUploadFinished is called from inside the background task.
     */
    public interface OnUploadResponseCallback {
        /** The server's answer, or null when the upload failed. */
        void onUploadFinished(String response);

        void onUploadStart();
    }

    /**
     * Set by the caller before starting this activity; upload copies it, so replacing it later
     * does not redirect an upload that is already running.
     */
    public static OnUploadResponseCallback responseCallback;

    private static final String PERMISSION = Manifest.permission.READ_EXTERNAL_STORAGE;
    /**
     * The four codes keep apart the returns from the permission request, the rationale activity,
     * the settings screen or activity, and the picker.
     */
    private static final int REQUEST_PERMISSION = 1002;
    private static final int REQUEST_RATIONAL = 1009;
    private static final int REQUEST_SETTING = 1011;
    private static final int REQUEST_FILE = 1013;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (PermissionUtils.checkSelfPermission(this, PERMISSION)) {
            pickFile();
        } else if (ActivityCompat.shouldShowRequestPermissionRationale(this, PERMISSION)) {
            ask(false);
        } else {
            requestPermission();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // The request code is not checked, since requestPermission makes the only request. After a
        // denial, a rationale that can no longer be shown means the system will not ask again, so
        // the settings route is offered. Otherwise the user simply declined and the activity
        // closes.
        if (grantResults.length == 1 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            pickFile();
        } else if (!ActivityCompat.shouldShowRequestPermissionRationale(this, PERMISSION)) {
            ask(true);
        } else {
            finish();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A rationale activity must return RESULT_OK before the request is made. A return from
        // settings counts only if the permission is now held, whatever the result code.
        if (requestCode == REQUEST_RATIONAL && resultCode == RESULT_OK) {
            requestPermission();
        } else if (requestCode == REQUEST_SETTING && PermissionUtils.checkSelfPermission(this, PERMISSION)) {
            pickFile();
        } else {
            // Every other case ends here: a declined rationale, settings left without the grant,
            // or the picker, which uploads only when a URI came back. finish runs while the upload
            // goes on in the background.
            if (requestCode == REQUEST_FILE && resultCode == RESULT_OK && data != null && data.getData() != null) {
                upload(data.getData());
            }
            finish();
        }
    }

    private void requestPermission() {
        ActivityCompat.requestPermissions(this, new String[]{PERMISSION}, REQUEST_PERMISSION);
    }

    private void pickFile() {
        // CATEGORY_OPENABLE limits the choice to files that can be opened as a stream, which post
        // reads.
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT).addCategory(Intent.CATEGORY_OPENABLE).setType("*/*");
        startActivityForResult(intent, REQUEST_FILE);
    }

    /** The rationale before the permission request, or the way to the app's settings after a refusal. */
    private void ask(final boolean settings) {
        Intent extras = getIntent();
        // An activity named in the extras replaces the built-in dialog. It is started in this
        // app's package, and its result returns under REQUEST_SETTING or REQUEST_RATIONAL.
        String className = extras.getStringExtra(settings ? "settingResult" : "requestResult");
        if (!TextUtils.isEmpty(className)) {
            Intent intent = new Intent().setComponent(new ComponentName(getPackageName(), className));
            startActivityForResult(intent, settings ? REQUEST_SETTING : REQUEST_RATIONAL);
            return;
        }
        // Extra names come from the prefix: with settings true they are settingsDialogTheme,
        // settingsDialogHeader and settingsDialogText, otherwise dialogTheme, dialogHeader and
        // dialogText. A theme of 0, which is also the value of a missing extra, keeps the default
        // dialog theme.
        String prefix = settings ? "settingsDialog" : "dialog";
        int theme = extras.getIntExtra(prefix + "Theme", 0);
        final String toast = settings ? extras.getStringExtra("settingsDialogToast") : null;
        AlertDialog.Builder builder = theme == 0 ? new AlertDialog.Builder(this) : new AlertDialog.Builder(this, theme);
        builder.setTitle(extras.getStringExtra(prefix + "Header"))
                .setMessage(text(prefix + "Text", settings ? R.string.mrgs_support_read_permission_settings_message
                        : R.string.mrgs_support_read_permission_rationale_message))
                .setPositiveButton(settings ? text("settingsDialogOk", R.string.mrgs_support_settings)
                        : getString(R.string.mrgs_support_ok), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (settings) {
                            // Opens the app's details page in system settings; on return,
                            // onActivityResult checks the permission again.
                            startActivityForResult(new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                                    Uri.parse("package:" + getPackageName())), REQUEST_SETTING);
                        } else {
                            requestPermission();
                        }
                    }
                })
                .setNegativeButton(settings ? text("settingsDialogCancel", R.string.mrgs_support_cancel)
                        : getString(R.string.mrgs_support_cancel), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Cancelling rather than dismissing runs the cancel listener, so the
                        // Cancel button and the back key both end in the toast and finish.
                        dialog.cancel();
                    }
                })
                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (!TextUtils.isEmpty(toast)) {
                            Toast.makeText(FileUploaderActivity.this, toast, Toast.LENGTH_LONG).show();
                        }
                        finish();
                    }
                });
        builder.show();
    }

    /**
     * Returns the extra, or the string resource when the extra is missing or empty.
     */
    private String text(String extra, int defaultText) {
        String text = getIntent().getStringExtra(extra);
        return TextUtils.isEmpty(text) ? getString(defaultText) : text;
    }

    private void upload(final Uri file) {
        // The callback, params and support instance are read here, before the activity finishes,
        // for use by the background task.
        final OnUploadResponseCallback callback = responseCallback;
        @SuppressWarnings("unchecked")
        final Map<String, String> postParams = (Map<String, String>) getIntent().getSerializableExtra("postParams");
        final MRGSMyComSupport support = MRGSMyComSupport.getMyComSupport();
        if (callback != null) {
            callback.onUploadStart();
        }
        MRGSThreadUtil.invokeInBackground(new Runnable() {
            @Override
            public void run() {
                String response = null;
                try {
                    // Any exception from post is logged and reported as a null response, the same
                    // as an answer other than HTTP 200.
                    response = post(support.getUploadUrl(), postParams, file);
                } catch (Exception e) {
                    MRGSLog.error("FileUploaderActivity upload failed", e);
                }
                if (callback != null) {
                    callback.onUploadFinished(response);
                }
            }
        });
    }

    /** POSTs the fields and the file as multipart/form-data; the answer's body, or null unless HTTP 200. */
    private String post(String url, Map<String, String> fields, Uri file) throws Exception {
        // The current time varies the boundary between uploads. Each field becomes its own part:
        // key k with value v gives --MRGSBoundary<millis>, a Content-Disposition line with
        // name="k", a blank line, then v.
        String boundary = "MRGSBoundary" + System.currentTimeMillis();
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        try {
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
            StringBuilder head = new StringBuilder();
            if (fields != null) {
                for (Map.Entry<String, String> field : fields.entrySet()) {
                    head.append("--").append(boundary).append("\r\nContent-Disposition: form-data; name=\"")
                            .append(field.getKey()).append("\"\r\n\r\n").append(field.getValue()).append("\r\n");
                }
            }
            // The file part comes last, named file, with the URI's last path segment as its
            // filename.
            head.append("--").append(boundary).append("\r\nContent-Disposition: form-data; name=\"file\"; filename=\"")
                    .append(file.getLastPathSegment()).append("\"\r\nContent-Type: application/octet-stream\r\n\r\n");
            try (OutputStream out = connection.getOutputStream();
                 InputStream in = getContentResolver().openInputStream(file)) {
                out.write(head.toString().getBytes(StandardCharsets.UTF_8));
                byte[] buffer = new byte[8192];
                // Copies in 8 KB chunks until read returns -1 at end of stream, or 0.
                for (int n; (n = in.read(buffer)) > 0; ) {
                    out.write(buffer, 0, n);
                }
                out.write(("\r\n--" + boundary + "--\r\n").getBytes(StandardCharsets.UTF_8));
            }
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                return null;
            }
            try (Scanner answer = new Scanner(connection.getInputStream(), "UTF-8")) {
                // The start-of-input delimiter makes the whole body one token; an empty body
                // yields "" rather than null.
                return answer.useDelimiter("\\A").hasNext() ? answer.next() : "";
            }
        } finally {
            connection.disconnect();
        }
    }
}
