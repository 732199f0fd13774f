/*
 * Tests the path from LoadingActivity to the game through the agreement dialog, the main OBB file
 * and the storage permission. Each test builds the activity, accepts the latest alert dialog and
 * lets AppHost follow what it starts. setUp grants storage on mounted storage, and single tests
 * deny it or create the OBB file first.
 */
package com.my.evolution2.nativelibrary;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.os.Looper;
import android.provider.Settings;

import com.my.evolution2.AppHost;

import global.utility.AppUtility;

import java.io.File;
import java.security.Permission;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class LoadingActivityTest {
    private static final String STORAGE = Manifest.permission.WRITE_EXTERNAL_STORAGE;
    private Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Granted by default so only the permission tests meet the request; those tests deny it
        // again.
        shadowOf(app).grantPermissions(STORAGE);
    }

    @After
    public void tearDown() {
        // Puts storage back to removed so the mounted state of one test does not carry over.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
    }

    private ActivityController<LoadingActivity> launch() {
        return Robolectric.buildActivity(LoadingActivity.class).setup();
    }

    private static void acceptAgreement() {
        AlertDialog agreement = ShadowAlertDialog.getLatestAlertDialog();
        assertNotNull("the GDPR agreement is shown", agreement);
        agreement.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling runs whatever the click posted to the main looper before the test goes on.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private File writeMainObb() throws Exception {
        File obb = new File(AppUtility.getMainObbPath(app));
        obb.getParentFile().mkdirs();
        // createNewFile must report a new file, so the OBB is known not to have existed before the
        // test.
        assertTrue(obb.createNewFile());
        return obb;
    }

    @Test
    public void withObbTheAcceptedAgreementLeadsToTheGame() throws Exception {
        writeMainObb();
        ActivityController<LoadingActivity> loading = launch();
        // Nothing is started while the agreement is still open.
        assertNull(shadowOf(loading.get()).getNextStartedActivity());
        acceptAgreement();
        // With the OBB present the flow reaches Evo2Activity and the loading screen finishes.
        assertEquals(Evo2Activity.class, AppHost.follow(loading.get()).getClass());
        assertTrue(loading.get().isFinishing());
    }

    @Test
    public void withoutObbThePlayDownloaderStaysUnlicensedUntilTheUserLeavesIt() throws Exception {
        ActivityController<LoadingActivity> loading = launch();
        acceptAgreement();
        // Without the OBB the flow rests at the downloader, which stays open because follow only
        // returns results from finished activities.
        Activity downloader = AppHost.follow(loading.get());
        assertEquals(google.downloader.DownloaderActivity.class, downloader.getClass());
        assertFalse(downloader.isFinishing());
        downloader.onBackPressed();
        // After back, the downloader's result code is handed to the loading screen by hand, with
        // no data, and following again reaches the game.
        shadowOf(loading.get()).receiveResult(downloader.getIntent(), shadowOf(downloader).getResultCode(), null);
        assertEquals(Evo2Activity.class, AppHost.follow(loading.get()).getClass());
        boolean refused = false;
        // The downloader must have logged a message starting with the unlicensed state text.
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("DownloaderActivity")) {
            refused |= item.msg.startsWith(app.getString(com.my.evolution2.R.string.state_failed_unlicensed));
        }
        assertTrue("the Play downloader shows the unlicensed state", refused);
    }

    @Test
    public void theAcceptedAgreementIsNotShownAgain() throws Exception {
        writeMainObb();
        acceptAgreement2(launch());
        // Reset so that any dialog seen next comes from the second launch.
        ShadowAlertDialog.reset();
        ActivityController<LoadingActivity> second = launch();
        // The first launch's acceptance keeps the agreement from being shown again.
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        assertEquals(Evo2Activity.class, AppHost.follow(second.get()).getClass());
    }

    private void acceptAgreement2(ActivityController<LoadingActivity> loading) throws Exception {
        acceptAgreement();
        AppHost.follow(loading.get());
    }

    private androidx.appcompat.app.AlertDialog permissionDialog() {
        androidx.appcompat.app.AlertDialog dialog = (androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog();
        // The cast expects the permission dialog to be the appcompat one, and it must be showing.
        assertTrue(dialog.isShowing());
        return dialog;
    }

    @Test
    public void deniedStorageShowsTheDialogWhoseOkOpensSettingsUntilGrantContinues() throws Exception {
        writeMainObb();
        shadowOf(app).denyPermissions(STORAGE);
        ActivityController<LoadingActivity> loading = launch();
        acceptAgreement();
        LoadingActivity activity = loading.get();
        // Denied storage makes the loading screen ask for it after the agreement.
        assertEquals(STORAGE, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);

        // Feeds a denial back by hand, as the permission screen would.
        activity.onRequestPermissionsResult(LoadingActivity.WRITE_EXTERNAL_STORAGE_REQUEST_CODE,
                new String[]{STORAGE}, new int[]{PackageManager.PERMISSION_DENIED});
        permissionDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent settings = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
        assertEquals("package:com.my.evolution2", settings.getDataString());

        // Coming back while still denied shows the dialog again, whose OK again opens the app
        // details settings.
        loading.pause().resume();
        permissionDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());

        shadowOf(app).grantPermissions(STORAGE);
        // Once storage is granted, a resume alone continues to the game.
        loading.pause().resume();
        assertEquals(Evo2Activity.class, AppHost.follow(activity).getClass());
    }

    @Test
    public void onceDeniedWithoutRationaleTheDialogComesWithoutAskingAndExitEnds() throws Exception {
        shadowOf(app).denyPermissions(STORAGE);
        global.utility.PermissionUtils.setShouldShowStatus(app, STORAGE);
        ActivityController<LoadingActivity> loading = launch();
        acceptAgreement();
        // No permission request is made here; the dialog is already showing.
        assertNull(shadowOf(loading.get()).getLastRequestedPermission());

        SecurityManager previous = System.getSecurityManager();
        // This manager allows every check but exit, so System.exit surfaces as a SecurityException
        // carrying the status instead of ending the test JVM.
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkPermission(Permission perm) {
            }

            @Override
            public void checkExit(int status) {
                throw new SecurityException("exit " + status);
            }
        });
        try {
            permissionDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
            shadowOf(Looper.getMainLooper()).idle();
            // Reached only if the click did not call exit; the SecurityException clause does not
            // catch an AssertionError.
            throw new AssertionError("Exit did not end the app");
        } catch (SecurityException e) {
            assertEquals("exit 1", e.getMessage());
        } finally {
            // The previous manager is put back even when an assertion fails.
            System.setSecurityManager(previous);
        }
    }
}
