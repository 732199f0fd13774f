// Stand-in for the old VK Android SDK (com.vk:androidsdk 1.6, com.vk.sdk): the groups section.
package com.vk.sdk.api.methods;

import com.vk.sdk.api.VKParameters;
import com.vk.sdk.api.VKRequest;

public class VKApiGroups {
    public VKRequest join(VKParameters params) {
        return new VKRequest("groups.join", params);
    }

    public VKRequest leave(VKParameters params) {
        return new VKRequest("groups.leave", params);
    }

    public VKRequest isMember(VKParameters params) {
        return new VKRequest("groups.isMember", params);
    }
}
