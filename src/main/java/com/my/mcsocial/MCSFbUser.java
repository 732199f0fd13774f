/*
 * Builds a Facebook user from a Graph API user JSON object and derives avatar URLs from the stored
 * user ID.
 */
package com.my.mcsocial;

import com.facebook.internal.ImageRequest;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Abstraction for Facebook user
 *
 * */
class MCSFbUser extends MCSUser {
    public MCSFbUser() {
        super(MCSocial.FACEBOOK);
    }

    @Override
    public String getAvatarUrl(int sizeW, int sizeH) {
        try {
            // Any failure building the picture URI is logged and yields an empty string.
            return ImageRequest.getProfilePictureUri(userId(), sizeW, sizeH).toString();
        } catch (Exception e) {
            MCSLog.i("Fail to create avatar url for Facebook", e);
        }
        return "";
    }

    static MCSFbUser fromGraphUser(JSONObject data) {
        MCSFbUser user = new MCSFbUser();
        try {
            // getString throws when "id" is absent, and the catch below then returns the user with
            // nothing else set.
            user.setId(data.getString("id"));
            user.setName(   data.optString(""),
                            data.optString("name"),
                            data.optString("first_name"),
                            data.optString("last_name"),
                            data.optString("middle_name")
            );

            String datePart = data.optString("birthday");
            if(datePart != null && datePart.length() > 0) {
                // Parsed month first: "03/15" gives day 15, month 3 with no year, and "03/15/1990"
                // adds year 1990; other shapes are ignored, while non-numeric parts throw
                // NumberFormatException, which this catch does not handle.
                String sep[] = datePart.split("/");

                if(sep.length == 2) user.setBirthDate(new MCSDate(Integer.parseInt(sep[1]), Integer.parseInt(sep[0])));
                if(sep.length == 3) user.setBirthDate(new MCSDate(Integer.parseInt(sep[1]), Integer.parseInt(sep[0]), Integer.parseInt(sep[2])));
            }

            JSONObject locationData = data.optJSONObject("location");
            if(locationData != null) user.setLocation(locationData.optString("name"));

            // Missing fields come through optString as empty strings.
            user.setGender(data.optString("gender"));
        }
        catch (JSONException e) {
            MCSLog.error("Can not parse Facebook User JSON", e);
        }

        return user;
    }
}
