/*
 * Keeps two in-memory switches for local and remote notifications, both on by default, and
 * persists both to user defaults after every change. restoreState loads them back, falling back to
 * enabled when nothing was stored. It should run before the switches are read, otherwise the
 * initial true values are reported regardless of what was saved.
 */
package ru.pelraro.mrgservice;

class NotificationCenterState {
    private static final String LOCAL_PUSH_ENABLED_KEY = "MRGSLocalPushService.STATE";
    private static final String REMOTE_PUSH_ENABLED_KEY = "MRGSPushNotifications.STATE";

    private static final boolean LOCAL_PUSH_ENABLED_DEFAULT_VALUE = true;
    private static final boolean REMOTE_PUSH_ENABLED_DEFAULT_VALUE = true;

    private boolean isLocalPushEnabled = true;
    private boolean isRemotePushEnabled = true;

    void enableNotifications(int notificationType) {
        changeNotificationType(notificationType, true);
    }

    void disableNotifications(int notificationType) {
        changeNotificationType(notificationType, false);
    }

    // 2 - local notifications, 3 - remote notifications, anything else - both
    private void changeNotificationType(int notificationType, boolean enabled) {
        switch (notificationType) {
            case 2:
                isLocalPushEnabled = enabled;
                break;
            case 3:
                isRemotePushEnabled = enabled;
                break;
            default:
                isLocalPushEnabled = enabled;
                isRemotePushEnabled = enabled;
                break;
        }
        // Both flags are written every time, even if only one changed, so the stored pair always
        // matches memory.
        saveState();
    }

    private void saveState() {
        MRGS.setUserDefaults(LOCAL_PUSH_ENABLED_KEY, isLocalPushEnabled);
        MRGS.setUserDefaults(REMOTE_PUSH_ENABLED_KEY, isRemotePushEnabled);
    }

    /**
     * For any code other than 2 or 3, this reports true only when both kinds are on. Example:
     * after disableNotifications(2), isNotificationsEnabled(1) returns false while
     * isNotificationsEnabled(3) stays true.
     */
    boolean isNotificationsEnabled(int notificationType) {
        switch (notificationType) {
            case 2:
                return isLocalPushEnabled;
            case 3:
                return isRemotePushEnabled;
            default:
                return isLocalPushEnabled && isRemotePushEnabled;
        }
    }

    void restoreState() {
        isLocalPushEnabled = MRGS.getUserDefaults(LOCAL_PUSH_ENABLED_KEY, LOCAL_PUSH_ENABLED_DEFAULT_VALUE);
        isRemotePushEnabled = MRGS.getUserDefaults(REMOTE_PUSH_ENABLED_KEY, REMOTE_PUSH_ENABLED_DEFAULT_VALUE);
    }
}
