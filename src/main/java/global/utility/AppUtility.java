/*
 * Static helpers for the app and its expansion-file downloader: device identifiers and MD5
 * hashing, package version data, settings read from bundled asset files, the download server list
 * fetched over HTTP, network state and OBB file paths. Settings come from build.properties, which
 * getProperty reopens and parses on every call. getServerList passes that file's server-list URL
 * to readUrl and splits the returned JSON into URLs. The OBB path methods combine the external
 * storage location, package name and version code.
 */
package global.utility;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Environment;
import android.os.PowerManager;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Properties;
import java.util.UUID;

import org.apache.http.HttpResponse;
import org.json.JSONObject;

public class AppUtility {
    /**
     * Requests a garbage collection run
     */
    public static void gc() {
        System.gc();
    }

    /**
     * Hashes whichever telephony and Android ID values exist; a null part is joined as the text
     * null, so one present value is enough. Only when all three are null does it fall back to a
     * random UUID kept in preferences, which is returned unhashed and reused on later calls.
     */
    public static String getDeviceUniqueIdentifier(Context context) {
        if (context == null) {
            return "";
        }

        // Try to get an existing unique device id using the following parameters
        TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        String tmid = tm.getDeviceId();
        String tmsn = tm.getSimSerialNumber();
        String android_id = Settings.Secure.getString(context.getContentResolver(), 
                Settings.Secure.ANDROID_ID);

        // If there is an unique device id, then return its hash
        if (tmid != null || tmsn != null || android_id != null) {
            return md5(tmid + tmsn + android_id);
        }

        // Otherwise, create one unique based on UUID and save it for future use
        SharedPreferences sharedPref = context.getSharedPreferences(UNIQUE_ID, Context.MODE_PRIVATE);
        String uuid = sharedPref.getString(UNIQUE_ID, null);
        if (uuid == null) {
            uuid = generateUuid();
            SharedPreferences.Editor editor = sharedPref.edit();
            editor.putString(UNIQUE_ID, uuid);
            editor.commit();
        }

        return uuid;
    }

    public static String getMacAdressGlobalUniqueIdentifier(Context context) {
        WifiManager wifiMan = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        WifiInfo wifiInf = wifiMan.getConnectionInfo();

        Log.i(TAG, "getMacAdressGlobalUniqueIdentifier: " + wifiInf.getMacAddress());
        return md5(wifiInf.getMacAddress()).toLowerCase();
    }

    public static int getPackageVersionCode(Context context) {
        return getPackageInfo(context).versionCode;
    }

    public static String getPackageVersionName(Context context) {
        return getPackageInfo(context).versionName;
    }

    public static String generateUuid() {
        UUID uuid = UUID.randomUUID();
        return uuid.toString();
    }

    /**
     * Returns 32 lowercase hex digits for non-empty input, encoding s with the platform default
     * charset; null or empty input and a missing MD5 provider both give an empty string.
     */
    public static String md5(String s) {
        if (TextUtils.isEmpty(s)) {
            return "";
        }
        try {
            MessageDigest digest = MessageDigest.getInstance("MD5");
            byte[] hash = digest.digest(s.getBytes());
            StringBuffer sb = new StringBuffer();
            for (int i = 0; i < hash.length; i++) {
                // OR-ing 0x100 turns every byte into a three-digit hex number so a leading zero
                // survives: 0x0A becomes 10a and the substring keeps 0a.
                sb.append(Integer.toHexString((hash[i] & 0xFF) | 0x100).substring(1, 3));
            }
            return sb.toString();
        } catch (NoSuchAlgorithmException e) {
            Log.e(TAG, "md5 exception: " + e);
        }
        return "";
    }


    public static PowerManager.WakeLock newFullWakeLock(Context context, String tag) {
        PowerManager powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        // The lock keeps screen and keyboard fully on, and ON_AFTER_RELEASE keeps the screen on a
        // little longer after release; the caller must acquire and release it.
        return powerManager.newWakeLock(
                PowerManager.FULL_WAKE_LOCK
                        | PowerManager.ON_AFTER_RELEASE,
                tag);
    }

    /**
     * Returns null when the package manager throws NameNotFoundException, which is otherwise
     * ignored.
     */
    private static PackageInfo getPackageInfo(Context context) {
        PackageInfo info = null;
        try {
            info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
        }
        return info;
    }

    public static String readResponseBody(HttpResponse response) throws IllegalStateException, IOException {
        // Line breaks in the body are dropped because inputStreamToString joins the readLine
        // results.
        return inputStreamToString(response.getEntity().getContent()).toString();
    }

    public static String getObbUrl(Context context) {
        return getProperty(context, "obb-url");
    }

    public static String getObbPatchUrl(Context context) {
        return getProperty(context, "obb-patch-url");
    }

    public static String getPlatform(Context context) {
        return getProperty(context, "target-platform");
    }

    public static String getServerListUrl(Context context) {
        return getProperty(context, "server-list");
    }

    public static Boolean isCustomDownloader(Context context) {
        // A missing key gives null, which Boolean.valueOf turns into false; only a value equal to
        // true, ignoring case, enables it.
        return Boolean.valueOf(getProperty(context, "custom-downloader"));
    }

    private static String getProperty(Context context, String property) {
        // Returns the value of property, null when the key is absent, or an empty string when the
        // asset cannot be read.
        String propertyValue = "";
        try {
            InputStream inStream = context.getAssets().open("build.properties");
            Properties appProp = new Properties();
            appProp.load(inStream);
            propertyValue = appProp.getProperty(property);
            inStream.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return propertyValue;
    }

    /**
     * Reads the whole response body in 1024-char chunks using the platform default charset; errors
     * propagate to the caller, and the finally block closes the reader if it was opened.
     */
    private static String readUrl(String urlString) throws Exception {
        BufferedReader reader = null;
        try {
            URL url = new URL(urlString);
            reader = new BufferedReader(new InputStreamReader(url.openStream()));
            StringBuffer buffer = new StringBuffer();
            int read;
            char[] chars = new char[1024];
            while ((read = reader.read(chars)) != -1) {
                buffer.append(chars, 0, read);
            }

            reader.close();
            return buffer.toString();
        } finally {
            if (reader != null)
                reader.close();
        }
    }

    /**
     * Expects a JSON object whose obbFiles object holds a urls string; a failure before splitting
     * leaves the list empty, which getServerUrl turns into an empty server URL.
     */
    public static ArrayList<String> getServerList(Context context) {
        ArrayList<String> result = new ArrayList<String>();
        try {
          String json = readUrl(getServerListUrl(context));
          JSONObject serversList = new JSONObject(json);
          String urls = serversList.getJSONObject("obbFiles")
              .getString("urls");
          // The regex matches a literal backslash followed by n, not a newline character, so the
          // text a\nb written with those two characters yields a and b.
          String[] servers = urls.split("\\\\n");
          for (String s : servers) {
            result.add(s);
          }
        } catch (Exception e) {
          e.printStackTrace();
        }
        return result;
      }

    /**
     * Concatenates lines without their terminators, so a body of line1 and line2 becomes
     * line1line2, then closes the stream.
     */
    public static StringBuilder inputStreamToString(InputStream is) throws IOException {
        StringBuilder builder = new StringBuilder();
        BufferedReader in = new BufferedReader(new InputStreamReader(is));
        String s = "";
        while ((s = in.readLine()) != null) {
            builder.append(s);
        }
        in.close();
        return builder;
    }

    public static boolean useGoogleServices(Context context) {
        return true;
    }

    public static boolean useAmazonServices(Context context) {
        return false;
    }

    public static boolean useIDreamSky(Context context) {
        return false;
    }

    public static boolean useGameClub(Context context) {
        return false;
    }

    public static String getApkFilePath(Context context) {
        return context.getApplicationInfo().sourceDir;
    }

    public static String getExpansionFilePath(Context context) {
        // Returns null unless external storage is mounted; otherwise the path is the external
        // storage root followed by Android/obb and the package name.
        if (!Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            return null;
        }
        return String.format("%s/Android/obb/%s",
            Environment.getExternalStorageDirectory().getPath(),
            context.getPackageName());
    }

    public static String getMainObbPath(Context context) {
        String obbPath = getExpansionFilePath(context);
        if (obbPath == null) {
            return null;
        }
        String packageName = context.getPackageName();
        int versionCode = getPackageVersionCode(context);
        // For version code 12 and package com.example.game this gives
        // .../main.12.com.example.game.obb.
        return String.format("%s/main.%s.%s.obb", obbPath, versionCode, packageName);
    }

    public static String getPatchObbPath(Context context) {
        String obbPath = getExpansionFilePath(context);
        if (obbPath == null) {
            return null;
        }
        String packageName = context.getPackageName();
        int versionCode = getPackageVersionCode(context);
        // Same layout as the main expansion file, with the patch prefix.
        return String.format("%s/patch.%s.%s.obb", obbPath, versionCode, packageName);
    }

    public static boolean useSingleApk(Context context) {
        return false;
    }

    /**
     * Compares the first line of the main-service-provider asset with services; a read failure
     * compares against an empty string, and an empty asset gives null, which never matches.
     */
    private static boolean useServices(Context context, String services) {
        String serviceProvider = "";
        try {
            InputStream inputStream = context.getAssets().open("main-service-provider");
            BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream));
            serviceProvider = reader.readLine();
        } catch (IOException e) {
            Log.e(TAG, "Failed to get service provider metadata: " + e);
        }

        return services.equals(serviceProvider);
    }
    
    /**
     * Returns the first line of the billing-type asset, an empty string if it cannot be opened, or
     * null if the asset is empty.
     */
    public static String billingType(Context context) {
    	String billingType = "";
        try {
            InputStream inputStream = context.getAssets().open("billing-type");
            BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream));
            billingType = reader.readLine();
        } catch (IOException e) {
            Log.e(TAG, "Failed to get billing type metadata: " + e);
        }

        return billingType;
    }

    public static boolean hasNetworkConnection(Context context) {
        // Checks Wi-Fi first, then mobile data, then whatever network is active, returning true at
        // the first connected one.
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo niWiFi = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        if (niWiFi != null && niWiFi.isConnected()) {
            return true;
        }

        NetworkInfo niMobile = cm.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
        if (niMobile != null && niMobile.isConnected()) {
            return true;
        }

        NetworkInfo currentNetworkInfo = cm.getActiveNetworkInfo();
        if (currentNetworkInfo != null && currentNetworkInfo.isConnected()) {
            return true;
        }
        return false;
    }

    public static int getResourceIdentifier(Context context, String name, String type) {
        // Returns 0 when no resource with this name and type exists in the app package.
        return context.getResources().getIdentifier(name, type, context.getPackageName());
    }

    public static String getDeviceModel() {
        return Build.MODEL;
    }

    public static String limitString(String s, int n) {
        // Keeps the first n characters, or all of s when it is shorter; n must not be negative.
        return s.substring(0, Math.min(s.length(), n));
    }

    private static int NOTIFICATION_ID = 1;
    /**
     * Used as both the preferences file name and the key for the stored fallback identifier.
     */
    private static String UNIQUE_ID = "DeviceUniqueIdentifier";
    private static String TAG = "AppUtility";
}
