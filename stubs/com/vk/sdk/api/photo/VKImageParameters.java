// Stand-in for the old VK Android SDK (com.vk:androidsdk 1.6, com.vk.sdk): how an uploaded image is encoded.
package com.vk.sdk.api.photo;

public class VKImageParameters {
}
