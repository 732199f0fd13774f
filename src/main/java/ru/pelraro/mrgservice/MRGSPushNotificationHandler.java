package ru.pelraro.mrgservice;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.List;

import ru.pelraro.mrgservice.internal.MRGSPushMessaging;
import ru.pelraro.mrgservice.utils.MRGSStringUtils;

/**
 * Remote notifications: the game's delegate and the device's push token, which is sent to the MRGS server.
 * The delegates' last argument is true for a local notification and false for a remote one.
 */
public class MRGSPushNotificationHandler {
    private static final String TAG = "MRGSPushNotificationHandler";
    static final String ACTION_PUSH_TOKEN = "PushNotificationToken";

    private static volatile MRGSPushNotificationExDelegate delegate;
    private static volatile String sentToken;

    public interface MRGSPushNotificationExDelegate {
        void clickOnNotification(int id, String title, String message, MRGSMap data, boolean isLocal);

        void receivedNotification(int id, String title, String message, MRGSMap data, boolean isLocal);
    }

    public interface MRGSPushNotificationExGroupDelegate {
        void clickOnNotificationGroup(int groupId, List<Integer> notificationIds, List<MRGSMap> notifications,
                                      boolean isLocal);
    }

    /** @deprecated use {@link MRGSPushNotificationExDelegate}, which also gets the developer's data. */
    @Deprecated
    public interface MRGSPushNotificationDelegate {
        void clickOnNotification(int id, String title, String message, boolean isLocal);

        void receivedNotification(int id, String title, String message, boolean isLocal);
    }

    /** @deprecated use {@link MRGSPushNotificationExGroupDelegate}. */
    @Deprecated
    public interface MRGSPushNotificationGroupDelegate {
        void clickOnNotificationGroup(int groupId, List<Integer> notificationIds, boolean isLocal);
    }

    /** Holds the game's delegate for a wrapper, which logs the calls while there is none. */
    static class DelegateHolder<T> {
        final String tag;
        volatile T delegate;

        DelegateHolder(String tag) {
            this.tag = tag;
        }

        public void setDelegate(@Nullable T delegate) {
            this.delegate = delegate;
        }

        boolean log(String call) {
            MRGSLog.v(TAG + " " + tag + " " + call + (delegate == null ? ", no delegate" : ""));
            return delegate != null;
        }
    }

    /** Hands the calls on to the game's delegate once it is set. */
    public static class MRGSPushNotificationDelegateWrappter extends DelegateHolder<MRGSPushNotificationExDelegate>
            implements MRGSPushNotificationExDelegate {
        public MRGSPushNotificationDelegateWrappter(String tag) {
            super(tag);
        }

        @Override
        public void clickOnNotification(int id, String title, String message, MRGSMap data, boolean isLocal) {
            MRGSPushNotificationExDelegate delegate = this.delegate;
            if (log("clickOnNotification " + id) && delegate != null) {
                delegate.clickOnNotification(id, title, message, data, isLocal);
            }
        }

        @Override
        public void receivedNotification(int id, String title, String message, MRGSMap data, boolean isLocal) {
            MRGSPushNotificationExDelegate delegate = this.delegate;
            if (log("receivedNotification " + id) && delegate != null) {
                delegate.receivedNotification(id, title, message, data, isLocal);
            }
        }
    }

    /** Hands the calls on to the game's group delegate once it is set. */
    public static class MRGSPushNotificationGroupDelegateWrapper
            extends DelegateHolder<MRGSPushNotificationExGroupDelegate> implements MRGSPushNotificationExGroupDelegate {
        public MRGSPushNotificationGroupDelegateWrapper(String tag) {
            super(tag);
        }

        @Override
        public void clickOnNotificationGroup(int groupId, List<Integer> notificationIds,
                                             List<MRGSMap> notifications, boolean isLocal) {
            MRGSPushNotificationExGroupDelegate delegate = this.delegate;
            if (log("clickOnNotificationGroup " + groupId + " " + notificationIds) && delegate != null) {
                delegate.clickOnNotificationGroup(groupId, notificationIds, notifications, isLocal);
            }
        }
    }

    @Nullable
    public static MRGSPushNotificationExDelegate getDelegate() {
        return delegate;
    }

    public static void setDelegate(@Nullable MRGSPushNotificationExDelegate newDelegate) {
        delegate = newDelegate;
    }

    /** Sends the push service's token, and the one kept while the app was in the background, to the server. */
    public static void runService() {
        MRGSThreadUtil.invokeInBackground(new Runnable() {
            @Override
            public void run() {
                String kept = NotificationTokenStore.getPushToken().orElse("");
                if (!MRGSStringUtils.isEmpty(kept)) {
                    NotificationTokenStore.clearPushToken();
                    sendToken(kept);
                }
                sendToken(MRGSPushMessaging.getInstance().getToken());
            }
        });
    }

    private static void sendToken(@Nullable String token) {
        if (!MRGSStringUtils.isEmpty(token) && !token.equals(sentToken)) {
            sendTokenToServerAsync(token);
            saveToken(token);
        }
    }

    /** Queues the token for the MRGS server. */
    public static void sendTokenToServerAsync(@NonNull String token) {
        MRGSLog.vp(TAG + " send token " + token);
        MRGSMap request = new MRGSMap("GET", new MRGSMap("action", ACTION_PUSH_TOKEN));
        request.put("POST", new MRGSMap("token", token));
        MRGSTransferManager.addToSendingBuffer(request);
    }

    /** Keeps the token that the server has, so that it is not sent again. */
    public static void saveToken(@NonNull String token) {
        sentToken = token;
    }
}
