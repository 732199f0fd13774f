// Stand-in for the old VK Android SDK (com.vk:androidsdk 1.6, com.vk.sdk): a user's profile fields.
package com.vk.sdk.api.model;

import org.json.JSONObject;

public class VKApiUserFull {
    public int id;
    public String first_name;
    public String last_name;
    public String nickname;
    public String screen_name;
    public String bdate;
    public String photo_50;
    public String photo_100;
    public String photo_200;
    public String photo_max;
    public String photo_big;
    public int sex;
    public VKApiPlace country;
    public VKApiPlace city;
    public JSONObject fields;

    /**
     * Reads only these profile fields from the user's JSON; the SDK's VKApiUserFull parses many
     * more, such as online status and counters, which this stub leaves unset.
     */
    VKApiUserFull(JSONObject json) {
        fields = json;
        id = json.optInt("id");
        first_name = json.optString("first_name", null);
        last_name = json.optString("last_name", null);
        nickname = json.optString("nickname", null);
        screen_name = json.optString("screen_name", null);
        bdate = json.optString("bdate", null);
        photo_50 = json.optString("photo_50", null);
        photo_100 = json.optString("photo_100", null);
        photo_200 = json.optString("photo_200", null);
        photo_max = json.optString("photo_max", null);
        photo_big = json.optString("photo_big", null);
        sex = json.optInt("sex");
        country = place(json.optJSONObject("country"));
        city = place(json.optJSONObject("city"));
    }

    private static VKApiPlace place(JSONObject json) {
        if (json == null) return null;
        VKApiPlace place = new VKApiPlace();
        place.title = json.optString("title", "");
        return place;
    }

    public int getId() {
        return id;
    }
}
