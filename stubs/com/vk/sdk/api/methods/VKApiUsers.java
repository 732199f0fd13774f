// Stand-in for the old VK Android SDK (com.vk:androidsdk 1.6, com.vk.sdk): the users section.
package com.vk.sdk.api.methods;

import com.vk.sdk.api.VKParameters;
import com.vk.sdk.api.VKRequest;
import com.vk.sdk.api.model.VKUsersArray;

public class VKApiUsers {
    public VKRequest get(VKParameters params) {
        return new VKRequest("users.get", params, VKUsersArray.class);
    }
}
