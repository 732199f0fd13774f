// Stand-in for the old VK Android SDK (com.vk:androidsdk 1.6, com.vk.sdk): the users of a users.get answer.
package com.vk.sdk.api.model;

import org.json.JSONObject;

public class VKUsersArray extends VKList<VKApiUserFull> {
    @Override
    protected VKApiUserFull parseItem(JSONObject json) {
        return new VKApiUserFull(json);
    }
}
