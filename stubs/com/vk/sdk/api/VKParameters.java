// Stand-in for the old VK Android SDK (com.vk:androidsdk 1.6, com.vk.sdk): the parameters of an API request.
package com.vk.sdk.api;

import java.util.LinkedHashMap;

public class VKParameters extends LinkedHashMap<String, Object> {
}
