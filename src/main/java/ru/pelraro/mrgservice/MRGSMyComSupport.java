package ru.pelraro.mrgservice;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * The My.Games support settings, filled by MRGSSupportModule from its sdkOptions section: project id, secret,
 * widget theme, support branch, the support API's URL ("apiUrl") and the helpdesk's upload URL ("uploadUrl").
 * It also keeps, per user, the notification URL that the helpdesk page reports.
 */
public class MRGSMyComSupport {
    public enum WidgetTheme { SYSTEM, DARK, LIGHT }

    private static final String INFO_PREFERENCES = "MRGSMyComSupport";

    private final Map<String, String> params = new HashMap<>();

    /** The module's instance; null before MRGSSupportModule is added. */
    public static MRGSMyComSupport getMyComSupport() {
        return MRGSSupportModule.getMyComSupport();
    }

    /** Keeps the helpdesk's notification URL of the user. */
    public static void saveInfo(String userId, String url) {
        MRGService.getSharedPreferences(INFO_PREFERENCES).edit().putString(userId, url).apply();
    }

    public String getSdkName() {
        return "MyComSupport";
    }

    void setParam(String key, String value) {
        params.put(key, value);
    }

    private String param(String key, String defaultValue) {
        String value = params.get(key);
        return value == null ? defaultValue : value;
    }

    public String getProjectId() {
        return param("projectId", null);
    }

    public String getSecret() {
        return param("secret", null);
    }

    public String getSupportBranch() {
        return param("supportBranch", "");
    }

    public WidgetTheme getWidgetTheme() {
        return WidgetTheme.valueOf(param("widgetTheme", "SYSTEM").toUpperCase(Locale.US));
    }

    public String getApiUrl() {
        return param("apiUrl", null);
    }

    public String getUploadUrl() {
        return param("uploadUrl", null);
    }
}
