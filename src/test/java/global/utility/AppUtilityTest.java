/*
 * Checks AppUtility on a Robolectric application: values read from the packaged build properties,
 * expansion-file paths, the device identifier, MD5 text and network detection. Each test sets the
 * environment it needs through Robolectric shadows (storage state, permissions, secure settings,
 * connectivity) before calling the method under test.
 */
package global.utility;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.provider.Settings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

@RunWith(RobolectricTestRunner.class)
public class AppUtilityTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void readsTheShippedBuildPropertiesAndBillingType() {
        // These values come from the properties packaged with the app, so changing them breaks
        // these assertions.
        assertEquals("http://downloads.example/shr/g/obb/", AppUtility.getObbUrl(app));
        assertEquals("android", AppUtility.getPlatform(app));
        assertTrue(AppUtility.isCustomDownloader(app));
        assertEquals("google", AppUtility.billingType(app));
    }

    @Test
    public void obbPathsFollowThePackageAndVersionCode() {
        // Storage is not yet mounted here, and the main path is then null rather than a path.
        assertNull(AppUtility.getMainObbPath(app));
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        String dir = Environment.getExternalStorageDirectory().getPath() + "/Android/obb/com.my.evolution2";
        assertEquals(dir, AppUtility.getExpansionFilePath(app));
        // The file names follow main|patch.<versionCode>.<package>.obb, with version code 1 in
        // this build.
        assertEquals(dir + "/main.1.com.my.evolution2.obb", AppUtility.getMainObbPath(app));
        assertEquals(dir + "/patch.1.com.my.evolution2.obb", AppUtility.getPatchObbPath(app));
    }

    @Test
    public void deviceIdIsTheHashOfTheDeviceIdsOrAStoredUuid() {
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        // Without an ANDROID_ID the method falls back to a 36-character UUID. That UUID is stored
        // under the DeviceUniqueIdentifier key of the same-named preferences and returned again on
        // the next call.
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, null);
        String stored = AppUtility.getDeviceUniqueIdentifier(app);
        assertEquals(36, stored.length());
        assertEquals(stored, AppUtility.getDeviceUniqueIdentifier(app));
        assertEquals(stored, app.getSharedPreferences("DeviceUniqueIdentifier", Context.MODE_PRIVATE).getString("DeviceUniqueIdentifier", null));

        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "abc");
        // Once an ANDROID_ID exists, the stored UUID no longer wins. The input is two device
        // values that are null under Robolectric, rendered as "null" text, followed by the ID
        // "abc".
        assertEquals(AppUtility.md5("nullnullabc"), AppUtility.getDeviceUniqueIdentifier(app));
    }

    @Test
    public void md5() {
        assertEquals("900150983cd24fb0d6963f7d28e17f72", AppUtility.md5("abc"));
        assertEquals("", AppUtility.md5(""));
    }

    @Test
    public void networkState() {
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, null);
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, null);
        // With every per-type entry and the active network cleared, no connection is reported.
        shadowOf(cm).setActiveNetworkInfo(null);
        assertFalse(AppUtility.hasNetworkConnection(app));
        // A connected mobile entry alone flips the result although the active network stays null.
        // The check therefore looks at per-type network infos, not only the active one.
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.CONNECTED));
        assertTrue(AppUtility.hasNetworkConnection(app));
    }
}
