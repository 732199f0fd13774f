// Stand-in for the old VK Android SDK (com.vk:androidsdk 1.6, com.vk.sdk): a list of API models read from a JSON array.
package com.vk.sdk.api.model;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;

public abstract class VKList<T> extends ArrayList<T> {
    public void parse(JSONArray array) throws JSONException {
        for (int i = 0; i < array.length(); i++) add(parseItem(array.getJSONObject(i)));
    }

    protected abstract T parseItem(JSONObject json) throws JSONException;
}
