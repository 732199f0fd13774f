// Stand-in for the old VK Android SDK (com.vk:androidsdk 1.6, com.vk.sdk): a plain sign-in client that never reaches VK. Sign-in
// starts the SDK's login activity for a result and answers "cancelled" unless a test's own call sets the token VK would grant.
package com.vk.sdk;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.vk.sdk.api.VKError;

public class VKSdk {
    public static final int VK_SDK_REQUEST_CODE = 0xf0f1;

    private static VKAccessToken sGrant;

    /** Set by a test: the token VK grants on the next sign-in (null: the user cancels) */
    public static void answerSignIn(VKAccessToken token) {
        sGrant = token;
    }

    public static VKSdk customInitialize(Context context, int appId, String apiVersion) {
        return new VKSdk();
    }

    public static void login(Activity activity, String... scope) {
        activity.startActivityForResult(new Intent().setClassName(activity, "com.vk.sdk.VKServiceActivity"), VK_SDK_REQUEST_CODE);
    }

    public static boolean onActivityResult(int requestCode, int resultCode, Intent data, VKCallback<VKAccessToken> callback) {
        if (requestCode != VK_SDK_REQUEST_CODE) return false;
        if (resultCode == Activity.RESULT_OK && sGrant != null) {
            VKAccessToken.setCurrent(sGrant);
            callback.onResult(sGrant);
        } else {
            callback.onError(new VKError(VKError.VK_CANCELED));
        }
        return true;
    }

    public static void logout() {
        VKAccessToken.setCurrent(null);
    }

    public static boolean isLoggedIn() {
        return VKAccessToken.currentToken() != null;
    }
}
