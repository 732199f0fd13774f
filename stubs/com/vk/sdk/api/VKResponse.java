// Stand-in for the old VK Android SDK (com.vk:androidsdk 1.6, com.vk.sdk): the answer to an API request and the model parsed from it.
package com.vk.sdk.api;

import org.json.JSONObject;

public class VKResponse {
    public JSONObject json;
    public Object parsedModel;
}
