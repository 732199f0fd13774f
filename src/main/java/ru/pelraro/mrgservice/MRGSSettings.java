/*
 * Loads mrgs/settings.json from the app's assets when readSettingFile is called and serves its
 * values. Until then, or when reading fails, every getter works on an empty map, so the ids come
 * back as "" and the bundles are empty. Nested option maps become nested Bundles.
 */
package ru.pelraro.mrgservice;

import android.content.Context;
import android.os.Bundle;

import java.io.InputStream;
import java.util.Map;
import java.util.Scanner;

/**
 * The MRGS settings that the app ships in its assets (mrgs/settings.json): app id, secret, options (among them
 * the server "host") and the options of each SDK.
 */
public class MRGSSettings {
    static final String SETTINGS_FILE = "mrgs/settings.json";

    private MRGSMap settings = new MRGSMap();

    public void readSettingFile(Context context) {
        try (InputStream input = context.getAssets().open(SETTINGS_FILE)) {
            // The "\\A" delimiter makes next() return the whole stream as one token; an empty file
            // makes next() throw NoSuchElementException, which the catch logs.
            MRGSMap read = MRGSJson.mapWithString(new Scanner(input, "UTF-8").useDelimiter("\\A").next());
            // Text that does not parse leaves the earlier settings in place.
            if (read != null) {
                settings = read;
            }
        } catch (Exception e) {
            MRGSLog.error("MRGSSettings cannot read " + SETTINGS_FILE, e);
        }
    }

    public String getAppId() {
        return settings.get("appId", "");
    }

    public String getSecret() {
        return settings.get("secret", "");
    }

    public Bundle getOptions() {
        return toBundle(settings.get("options", new MRGSMap()));
    }

    public Bundle getSdkOptions() {
        return toBundle(settings.get("sdkOptions", new MRGSMap()));
    }

    private static Bundle toBundle(MRGSMap map) {
        Bundle bundle = new Bundle();
        for (Map.Entry<Object, Object> entry : map.entrySet()) {
            String key = entry.getKey().toString();
            Object value = entry.getValue();
            if (value instanceof MRGSMap) {
                bundle.putBundle(key, toBundle((MRGSMap) value));
            } else if (value instanceof Boolean) {
                bundle.putBoolean(key, (Boolean) value);
            } else if (value instanceof Integer) {
                bundle.putInt(key, (Integer) value);
            } else if (value != null) {
                bundle.putString(key, value.toString());
            }
        }
        return bundle;
    }
}
