// Stand-in for the old VK Android SDK (com.vk:androidsdk 1.6, com.vk.sdk): the API sections called.
package com.vk.sdk.api;

import com.vk.sdk.api.methods.VKApiGroups;
import com.vk.sdk.api.methods.VKApiUsers;
import com.vk.sdk.api.methods.VKApiWall;
import com.vk.sdk.api.model.VKPhotoArray;
import com.vk.sdk.api.photo.VKUploadImage;

public class VKApi {
    public static VKApiUsers users() {
        return new VKApiUsers();
    }

    public static VKApiWall wall() {
        return new VKApiWall();
    }

    public static VKApiGroups groups() {
        return new VKApiGroups();
    }

    /** Upload to the wall's server and photos.saveWallPhoto, as one request that gives the saved photos */
    public static VKRequest uploadWallPhotoRequest(VKUploadImage image, long userId, int groupId) {
        VKParameters params = new VKParameters();
        params.put("user_id", userId);
        params.put("group_id", groupId);
        params.put("photo", image);
        return new VKRequest("photos.saveWallPhoto", params, VKPhotoArray.class);
    }
}
