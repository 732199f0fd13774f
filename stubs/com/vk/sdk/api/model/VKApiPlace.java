// Stand-in for the old VK Android SDK (com.vk:androidsdk 1.6, com.vk.sdk): the country or city of a user.
package com.vk.sdk.api.model;

public class VKApiPlace {
    public String title;
}
