// Stand-in for the VK Android SDK 2.x (com.vk.api.sdk): sign-in and commands. It never reaches VK to sign in: login
// starts the SDK's sign-in screen for a result, which answers "cancelled" unless a test's own call (answerSignIn) set
// the token VK would grant. Commands run on a background thread with the API manager; callbacks run on the main thread.
package com.vk.api.sdk;

import android.app.Activity;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import com.vk.api.sdk.auth.VKAccessToken;
import com.vk.api.sdk.auth.VKAuthCallback;
import com.vk.api.sdk.auth.VKScope;
import com.vk.api.sdk.internal.ApiCommand;

import java.util.ArrayList;
import java.util.Collection;

public final class VK {
    public static final int AUTH_REQUEST_CODE = 282;

    private static VKApiManager sManager;
    private static VKAccessToken sGrant;

    /** Set by a test: the token VK grants on the next sign-in (null: the user cancels). */
    public static void answerSignIn(VKAccessToken token) {
        sGrant = token;
    }

    public static void setConfig(VKApiConfig config) {
        sManager = new VKApiManager(config);
    }

    public static VKApiManager getApiManager() {
        return sManager;
    }

    /** Starts the sign-in screen; the app's VK id and the scopes asked for are its extras "client_id" and "scopes". */
    public static void login(Activity activity, Collection<VKScope> scopes) {
        ArrayList<String> names = new ArrayList<String>();
        for (VKScope scope : scopes) names.add(scope.name().toLowerCase());
        activity.startActivityForResult(new Intent().setClassName(activity, "com.vk.api.sdk.ui.VKWebViewAuthActivity")
                .putExtra("client_id", sManager.getConfig().getAppId())
                .putStringArrayListExtra("scopes", names), AUTH_REQUEST_CODE);
    }

    public static boolean onActivityResult(int requestCode, int resultCode, Intent data, VKAuthCallback callback) {
        if (requestCode != AUTH_REQUEST_CODE) return false;
        if (resultCode == Activity.RESULT_OK && sGrant != null) {
            sManager.setCredentials(sGrant.getAccessToken(), sGrant.getSecret());
            callback.onLogin(sGrant);
        } else {
            callback.onLoginFailed(VKAuthCallback.AUTH_CANCELED);
        }
        return true;
    }

    public static void logout() {
        sManager.setCredentials(null, null);
    }

    public static <T> void execute(final ApiCommand<T> command, final VKApiCallback<T> callback) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                T result = null;
                Exception error = null;
                try {
                    result = command.execute(sManager);
                } catch (Exception e) {
                    error = e;
                }
                final T answer = result;
                final Exception failure = error;
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        if (failure == null) callback.success(answer);
                        else callback.fail(failure);
                    }
                });
            }
        }).start();
    }
}
