/*
 * A startup gate that runs before the main game activity. It shows a GDPR agreement and then makes
 * sure WRITE_EXTERNAL_STORAGE is granted on Android M and later. It then looks for the main OBB
 * expansion file and either starts Evo2Activity or first starts a downloader activity. Control
 * moves from onCreate to userHasAcceptedGDPR, then launchMainActivityAfterPermissionsCheck, then
 * tryStartMainActivity. Denials detour through a settings dialog, whose return is picked up in
 * onResume through the _permissionsGranted flag. The downloader's return comes back through
 * onActivityResult with request code 1.
 */
package com.my.evolution2.nativelibrary;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;
import android.view.WindowManager;

import androidx.annotation.NonNull;
import androidx.annotation.RequiresApi;
import androidx.appcompat.app.AlertDialog;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.google.android.vending.expansion.downloader.Helpers;

import custom.downloader.CustomDownloaderActivity;

import global.utility.PermissionUtils;

import google.downloader.DownloaderActivity;

import java.io.File;

import ru.pelraro.mrgservice.MRGSGDPR;

public class LoadingActivity extends Activity implements MRGSGDPR.MRGSGDPRDelegate {
    private static final String MRGS_APP_ID = "YOUR_MRGS_APP_ID";

    private static final String TAG = "EVO2_LoadingActivity";
    /**
     * Matched in onRequestPermissionsResult; results for any other code are handed to the
     * superclass.
     */
    public static final int WRITE_EXTERNAL_STORAGE_REQUEST_CODE = 102;

    /**
     * Set to true only when the user taps the dialog's settings button, so it means "re-check the
     * permission on the next resume" rather than "permission granted"; onResume clears it again on
     * either outcome.
     */
    private boolean _permissionsGranted;
    private MRGSGDPR gdpr;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Log.i(TAG, "onCreate");
        super.onCreate(savedInstanceState);

        // The delegate must be set before the agreement is shown, because the agreement's outcome
        // arrives only through userHasAcceptedGDPR or errorShowingAgreement.
        gdpr = MRGSGDPR.MRGSGDPRFactory.getMRGSGDPR();
        gdpr.setDelegate(this);
        gdpr.showDefaultAgreementAtActivity(this, MRGS_APP_ID);

        // These lookups only log the build-time boolean resources; the flags that change behaviour
        // are read again in fetchObb.
        Log.i(TAG, "Definitions: ");
        Log.i(TAG, "  EVO2_DEV: " + Helpers.getBoolResourceValue(this, "EVO2_DEV"));
        Log.i(TAG, "  EVO2_TEST: " + Helpers.getBoolResourceValue(this, "EVO2_TEST"));
        Log.i(TAG, "  EVO2_RELEASE: " + Helpers.getBoolResourceValue(this, "EVO2_RELEASE"));
        Log.i(TAG, "  EVO2_CONFIG_DEV: " + Helpers.getBoolResourceValue(this, "EVO2_CONFIG_DEV"));
        Log.i(TAG, "  EVO2_CONFIG_TEST: " + Helpers.getBoolResourceValue(this, "EVO2_CONFIG_TEST"));
        Log.i(TAG, "  EVO2_CONFIG_RELEASE: " + Helpers.getBoolResourceValue(this, "EVO2_CONFIG_RELEASE"));
        Log.i(TAG, "  EVO2_FAKE_BANK: " + Helpers.getBoolResourceValue(this, "EVO2_FAKE_BANK"));
        Log.i(TAG, "  ENABLE_QUALITY_SETTINGS_CHANGE: " + Helpers.getBoolResourceValue(this, "ENABLE_QUALITY_SETTINGS_CHANGE"));
        Log.i(TAG, "  ASSET_BUNDELS: " + Helpers.getBoolResourceValue(this, "ASSET_BUNDELS"));
        Log.i(TAG, "  DELAY_BANK_LOADING: " + Helpers.getBoolResourceValue(this, "DELAY_BANK_LOADING"));
        Log.i(TAG, "  EVO2_CONFIG_TEST: " + Helpers.getBoolResourceValue(this, "EVO2_CONFIG_TEST"));
        Log.i(TAG, "  EVO2_CONFIG_EXPERIMENTAL: " + Helpers.getBoolResourceValue(this, "EVO2_CONFIG_EXPERIMENTAL"));
        Log.i(TAG, "  USE_APK_EXPANSION_FILES: " + Helpers.getBoolResourceValue(this, "USE_APK_EXPANSION_FILES"));

        // check for android P
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.P) {
            // Android P+ rendering in the cutout area of the device (black bars)
            getWindow().getAttributes().layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
            Log.i(TAG, "LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES set");
        } else {
            Log.i(TAG, "Build.VERSION.SDK_INT (" + android.os.Build.VERSION.SDK_INT + ") < Build.VERSION_CODES.P (28)");
        }
    }

    @Override
    public void userHasAcceptedGDPR(boolean accepted) {
        Log.d(TAG, "userHasAcceptedGDPR");

        launchMainActivityAfterPermissionsCheck();
    }

    @Override
    public void errorShowingAgreement() {
        finish();
    }

    @Override
    public void onResume() {
        super.onResume();

        // On the first resume after onCreate the flag is still false, so this returns and the GDPR
        // callback drives startup instead.
        if (!_permissionsGranted) {
            // The permissions were not granted yet. This means we are going to
            // start the main activity only when onRequestPermissionsResult is called
            return;
        }

        boolean permissionsNeeded = (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED);
        // Returning from the settings screen with the permission now granted continues startup;
        // returning still without it shows the dialog again. Clearing the flag first keeps later
        // resumes from repeating either step.
        if (_permissionsGranted && !permissionsNeeded) {
            _permissionsGranted = false;
            tryStartMainActivity();
        } else {
            _permissionsGranted = false;
            displayPermissionDialog();
        }
    }

    /**
     * Below Android M the permission is granted at install time, so startup goes straight to the
     * OBB check. On M and later a missing permission leads either to the system request or, if the
     * user chose never to be asked again, to the custom dialog, since the system request would not
     * appear.
     */
    private void launchMainActivityAfterPermissionsCheck() {
        Log.i(TAG, "check WRITE_EXTERNAL_STORAGE");

        // Runtime permissions exist only since Android M
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            boolean granted = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                    == PackageManager.PERMISSION_GRANTED;
            Log.i(TAG, "WRITE_EXTERNAL_STORAGE granted: " + granted);
            if (!granted) {
                boolean neverAskAgain = PermissionUtils.neverAskAgainSelected(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
                Log.i(TAG, "WRITE_EXTERNAL_STORAGE neverAskAgainSelected: " + neverAskAgain);

                if (neverAskAgain) {
                    displayPermissionDialog();
                } else {
                    //Triggers Request permission
                    ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, WRITE_EXTERNAL_STORAGE_REQUEST_CODE);
                }
            } else {
                tryStartMainActivity();
            }
        }
        else {
            Log.i(TAG, "WRITE_EXTERNAL_STORAGE not necessary");
            tryStartMainActivity();
        }
    }

    /**
     * Finishing here removes the loading screen from the back stack, so pressing back in
     * Evo2Activity does not return to it.
     */
    private void launchEvo2Activity() {
        Intent intent = new Intent(LoadingActivity.this, Evo2Activity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        startActivity(intent);
        finish();
    }

    @RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN)
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] results) {
        Log.i(TAG, "onRequestPermissionsResult: " + requestCode);
        switch (requestCode) {
            case WRITE_EXTERNAL_STORAGE_REQUEST_CODE:
                // An empty results array, as when the request is interrupted, is treated the same
                // as a denial.
                if (results.length > 0 && results[0] == PackageManager.PERMISSION_GRANTED) {
                    Log.i(TAG, "WRITE_EXTERNAL_STORAGE_REQUEST_CODE granted");
                    tryStartMainActivity();
                } else {
                    Log.i(TAG, "WRITE_EXTERNAL_STORAGE_REQUEST_CODE does not granted");
                    PermissionUtils.setShouldShowStatus(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
                    displayPermissionDialog();
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, results);
        }
    }

    /**
     * Not cancelable, so the user must either open the app's settings page or quit. The settings
     * path sets _permissionsGranted so that onResume re-checks when the user comes back.
     */
    private void displayPermissionDialog() {
        Log.i(TAG, "displayPermissionDialog");

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(Helpers.getStringResource(this, "permissions_message"));
        builder.setCancelable(false);
        builder.setPositiveButton(
                Helpers.getStringResource(this, "permissions_btn_ok"),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        _permissionsGranted = true;
                        dialog.dismiss();
                        Intent intent = new Intent();
                        intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                        Uri uri = Uri.fromParts("package", getPackageName(), null);
                        intent.setData(uri);
                        startActivity(intent);
                    }
                });

        builder.setNegativeButton(
                Helpers.getStringResource(this, "permissions_btn_exit"),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // Sends the task to the background and then ends the process outright
                        // instead of just finishing this activity.
                        moveTaskToBack(true);
                        android.os.Process.killProcess(android.os.Process.myPid());
                        System.exit(1);
                    }
                });
        builder.show();
    }

    /**
     * With USE_APK_EXPANSION_FILES false, Evo2Activity starts even though the OBB is absent.
     * Otherwise builds with any of EVO2_DEV, EVO2_TEST or EVO2_RELEASE set use
     * CustomDownloaderActivity, and all others use DownloaderActivity, which also receives this
     * class's name. Both use request code 1, which onActivityResult expects.
     */
    private void fetchObb() {
        boolean apkSplit = Helpers.getBoolResourceValue(this, "USE_APK_EXPANSION_FILES");
        boolean inHouseBuild = Helpers.getBoolResourceValue(this, "EVO2_DEV") ||
                Helpers.getBoolResourceValue(this, "EVO2_TEST") || Helpers.getBoolResourceValue(this, "EVO2_RELEASE");

        Log.i(TAG, "apkSplit: " + apkSplit);
        Log.i(TAG, "inHouseBuild: " + inHouseBuild);

        if (apkSplit == false) {
            launchEvo2Activity();
        } else {
            if (apkSplit == true && inHouseBuild == true) {
                Intent intent = new Intent(LoadingActivity.this, CustomDownloaderActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                startActivityForResult(intent, 1);
            } else {
                Intent intent = new Intent(LoadingActivity.this, DownloaderActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                intent.putExtra("mainActivity", this.getClass().getName());
                startActivityForResult(intent, 1);
            }
        }
    }

    private boolean doesFileExist(String filePath) {
        File f = new File(filePath);
        return f.exists();
    }

    /**
     * mkdir creates only the final path segment, so this succeeds only if the parent folder
     * exists; its result is not checked.
     */
    private void createDirectory(String dirPath) {
        File dir = new File(dirPath);
        dir.mkdir();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.i(TAG, "requestCode: " + requestCode + " resultCode: " + resultCode);

        // Any result from the downloader, including a cancel or failure resultCode, leads to
        // launching Evo2Activity.
        if (requestCode == 1) {
            launchEvo2Activity();
        } else {
            Log.e(TAG, "wrong DownloaderActivity request code");
            finish();
        }
    }

    /**
     * Startup ends here when external storage is not mounted. An existing main OBB leads straight
     * to the game. A missing one first has its folder created and then goes through fetchObb.
     */
    private void tryStartMainActivity() {
        String expPath = getExpansionFilePath(this);
        if (expPath == null) {
            Log.e(TAG, "onActivityResult: external storage is not available.");
            finish();
            return;
        }

        Log.i(TAG, "expPath: " + expPath);

        String mainPath = getMainObbPath(this);
        if (TextUtils.isEmpty(mainPath)) {
            Log.e(TAG, "onActivityResult: external storage is not available.");
            finish();
            return;
        }

        Log.i(TAG, "mainPath: " + mainPath);

        if (doesFileExist(mainPath) == false) {
            Log.w(TAG, "onActivityResult: external obb is not downloaded yet.");
            createDirectory(expPath);
            fetchObb();
        } else {
            Log.i(TAG, "starting evo2 main activity.");
            launchEvo2Activity();
        }
    }

    /**
     * Returns null unless external storage is in the MEDIA_MOUNTED state. Example: with storage at
     * /storage/emulated/0 and package com.example.game, the result is
     * /storage/emulated/0/Android/obb/com.example.game.
     */
    public static String getExpansionFilePath(Context context) {
        if (!Environment.getExternalStorageState().equals(
                Environment.MEDIA_MOUNTED)) {
            return null;
        }

        return String.format(
                "%s/Android/obb/%s",
                Environment.getExternalStorageDirectory().getPath(),
                context.getPackageName());
    }

    /**
     * Appends the main expansion file name to the OBB folder. Example: with versionCode 5 and
     * package com.example.game, the name is main.5.com.example.game.obb inside that folder. The
     * result is null when storage is unavailable.
     */
    public static String getMainObbPath(Context context) {
        String expPath = getExpansionFilePath(context);
        if (expPath == null) {
            return null;
        }

        String packageName = context.getPackageName();
        return String.format(
                "%s/main.%s.%s.obb",
                expPath,
                getPackageVersionCode(context),
                packageName);
    }

    public static int getPackageVersionCode(Context context) {
        PackageInfo packageInfo = getPackageInfo(context);
        return packageInfo.versionCode;
    }

    public static String getPackageVersionName(Context context) {
        PackageInfo packageInfo = getPackageInfo(context);
        return packageInfo.versionName;
    }

    /**
     * Looks up this app's own package with no extra flags and returns null if the package manager
     * does not find it.
     */
    private static PackageInfo getPackageInfo(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }
}
