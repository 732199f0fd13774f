/*
 * Connects file inputs on a web page to an Android content chooser. Both openFileChooser overloads
 * and onShowFileChooser store the page's callback, then build a GET_CONTENT chooser limited to
 * images and video and pass it to the listener. The listener must start that intent for a result
 * and forward the outcome to onActivityResult, which hands the chosen URIs back to the stored
 * callback and clears it. With no listener, no chooser opens and the callback stays pending.
 */
package ru.pelraro.mrgservice.support.internal.ui.support.v2;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.ClipData;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import ru.pelraro.mrgservice.MRGSLog;

class UploadFileChromeClient extends WebChromeClient {

    private static final String TAG = UploadFileChromeClient.class.getSimpleName();

    private static final int FILE_CHOOSER_RESULT_CODE = 10276;

    private OnUploadFileListener listener;
    /**
     * Single-URI callback from the openFileChooser overloads.
     */
    private ValueCallback<Uri> uploadMessage;
    /**
     * Multi-URI callback from onShowFileChooser; when both are pending, this one is answered
     * first.
     */
    private ValueCallback<Uri[]> uploadMessageAboveL;

    UploadFileChromeClient(@Nullable OnUploadFileListener listener) {
        this.listener = listener;
    }

    public void openFileChooser(ValueCallback<Uri> uploadMsg) {
        this.uploadMessage = uploadMsg;
        openImageChooser();
    }

    public void openFileChooser(ValueCallback<Uri> uploadMsg, @Nullable String acceptType, String capture) {
        this.uploadMessage = uploadMsg;
        openImageChooser();
    }

    public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback, FileChooserParams fileChooserParams) {
        this.uploadMessageAboveL = filePathCallback;
        openImageChooser();
        // Returning true tells the WebView that this client will invoke filePathCallback itself.
        return true;
    }

    private void openImageChooser() {
        if (listener == null) {
            return;
        }

        Intent i = new Intent(Intent.ACTION_GET_CONTENT);
        i.addCategory(Intent.CATEGORY_OPENABLE);
        // From KitKat the generic type plus EXTRA_MIME_TYPES restricts the picker to images and
        // video; older versions get one combined type string.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            i.setType("*/*");
            i.putExtra(Intent.EXTRA_MIME_TYPES, new String[]{"image/*", "video/*"});
        } else {
            i.setType("image/*|video/*");
        }

        Intent intent = Intent.createChooser(i, "Image Chooser");
        listener.onUploadFile(intent, FILE_CHOOSER_RESULT_CODE);
    }

    public void onActivityResult(int requestCode, int resultCode, @Nullable Intent intent) {
        // Results for other request codes belong to other screens and leave the pending callback
        // untouched.
        if (requestCode != FILE_CHOOSER_RESULT_CODE) {
            return;
        }

        if (uploadMessage == null && uploadMessageAboveL == null) {
            return;
        }

        // A cancelled pick or a missing intent gives null, which is still delivered so the page's
        // input is released.
        Uri result = (resultCode == Activity.RESULT_OK && intent != null) ? intent.getData() : null;
        MRGSLog.vp(TAG + " onActivityResult data: " + result);

        if (uploadMessageAboveL != null) {
            onActivityResultAboveL(resultCode, intent);
        } else if (uploadMessage != null) {
            uploadMessage.onReceiveValue(result);
            uploadMessage = null;
        }
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private void onActivityResultAboveL(int resultCode, Intent intent) {
        Uri[] results = null;

        // Stays null unless the pick succeeded, and null is passed to the callback as "nothing
        // chosen".
        if (resultCode == Activity.RESULT_OK && intent != null) {
            String dataString = intent.getDataString();
            ClipData clipData = intent.getClipData();

            if (clipData != null) {
                // Multiple selection arrives as ClipData, e.g. three picked images give an array
                // of three URIs.
                results = new Uri[clipData.getItemCount()];
                for (int i = 0; i < clipData.getItemCount(); i++) {
                    ClipData.Item item = clipData.getItemAt(i);
                    results[i] = item.getUri();
                }
            }

            // A single data string replaces any ClipData result with a one-element array.
            if (dataString != null) {
                results = new Uri[]{Uri.parse(dataString)};
            }
        }

        uploadMessageAboveL.onReceiveValue(results);
        // Cleared after delivery, because a WebView callback must be answered only once.
        uploadMessageAboveL = null;
    }

    public interface OnUploadFileListener {
        void onUploadFile(@NonNull Intent intent, int requestCode);
    }
}
