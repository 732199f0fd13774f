// Stand-in for the old VK Android SDK (com.vk:androidsdk 1.6, com.vk.sdk): a saved photo.
package com.vk.sdk.api.model;

public class VKApiPhoto {
    public int id;
    public int owner_id;
}
