// Stand-in for the old VK Android SDK (com.vk:androidsdk 1.6, com.vk.sdk): the photos that a wall-photo upload saved.
package com.vk.sdk.api.model;

import org.json.JSONObject;

public class VKPhotoArray extends VKList<VKApiPhoto> {
    @Override
    protected VKApiPhoto parseItem(JSONObject json) {
        VKApiPhoto photo = new VKApiPhoto();
        photo.id = json.optInt("id");
        photo.owner_id = json.optInt("owner_id");
        return photo;
    }
}
