// Stand-in for the old VK Android SDK (com.vk:androidsdk 1.6, com.vk.sdk): the outcome of a sign-in.
package com.vk.sdk;

import com.vk.sdk.api.VKError;

public interface VKCallback<RESULT> {
    void onResult(RESULT res);

    void onError(VKError error);
}
