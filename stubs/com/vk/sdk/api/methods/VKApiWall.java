// Stand-in for the old VK Android SDK (com.vk:androidsdk 1.6, com.vk.sdk): the wall section.
package com.vk.sdk.api.methods;

import com.vk.sdk.api.VKParameters;
import com.vk.sdk.api.VKRequest;

public class VKApiWall {
    public VKRequest post(VKParameters params) {
        return new VKRequest("wall.post", params);
    }
}
