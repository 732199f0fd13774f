package ru.pelraro.mrgservice.facebook.data;

import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;

/**
 * The Facebook app's id, the permissions the login asks for and the key the token file is encrypted with.
 */
public class AppSettings {
    private final String appId;
    private final String encryptString;
    private final Collection<String> permissions = new LinkedHashSet<>();

    public AppSettings(String appId, String encryptString) {
        this.appId = appId;
        this.encryptString = encryptString;
    }

    public String getAppId() {
        return appId;
    }

    public String getEncryptString() {
        return encryptString;
    }

    public Collection<String> getPermissions() {
        return permissions;
    }

    public void addPermissions(List<String> permissions) {
        this.permissions.addAll(permissions);
    }
}
