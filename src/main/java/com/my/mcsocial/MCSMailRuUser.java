/*
 * Builds a user profile from one JSON object of the social API. fromJSON maps id, names, gender,
 * birthday, location and three avatar URLs onto MCSUser setters, and getAvatarUrl later picks one
 * of the three stored URLs by requested size.
 */
package com.my.mcsocial;

import org.json.JSONObject;

class MCSMailRuUser extends MCSUser {
    private String mAvatarSmall;
    private String mAvatar;
    private String mAvatarBig;

    public MCSMailRuUser() {
        super(MCSocial.MAILRU);
    }

    /**
     * Chooses by the smaller dimension. 40x100 gives 40, below 45, so the small picture; 300x500
     * gives 300, not above 300, so the medium one; a smaller side of 301 or more gives the big
     * one.
     */
    @Override
    public String getAvatarUrl(int desiredWidth, int desiredHeight) {
        int smallest = Math.min(desiredWidth, desiredHeight);
        if (smallest < 45)
            return mAvatarSmall;
        else if (smallest > 300)
            return mAvatarBig;
        else
            return mAvatar;
    }

    static MCSMailRuUser fromJSON(JSONObject json) {
        MCSMailRuUser user = new MCSMailRuUser();
        user.setId(json.optString("uid", ""));
        String firstName = json.optString("first_name", "");
        String lastName = json.optString("last_name", "");
        // With both names missing the full name is a single space.
        String name = firstName + " " + lastName;
        user.setName(json.optString("nick", ""), name, firstName, lastName, "");
        // "sex" 0 maps to male and 1 to female. Absence (-1) or any other value gives unknown.
        int gender = json.optInt("sex", -1);
        switch (gender) {
            case 0: user.setGender("male"); break;
            case 1: user.setGender("female"); break;
            default: user.setGender("unknown");
        }
        String birthday = json.optString("birthday", "");
        // A dotted date such as "12.05.1990" splits into three numbers, "12.05" into two. Any
        // other part count sets no birth date, and a non-numeric part throws NumberFormatException
        // out of fromJSON.
        if (birthday.length() > 0) {
            String[] parts = birthday.split("\\.");
            if (parts.length == 2)
                user.setBirthDate(new MCSDate(Integer.parseInt(parts[0]), Integer.parseInt(parts[1])));
            else if (parts.length == 3)
                user.setBirthDate(new MCSDate(Integer.parseInt(parts[0]), Integer.parseInt(parts[1]), Integer.parseInt(parts[2])));
        }

        JSONObject location = json.optJSONObject("location");
        if (location != null) {
            String country = "";
            String region = "";
            String city = "";
            if (location.has("country"))
                country = location.optJSONObject("country").optString("name", "");
            if (location.has("region"))
                region = location.optJSONObject("region").optString("name", "");
            if (location.has("city"))
                city = location.optJSONObject("city").optString("name", "");
            // Appends the non-empty region and city after the country with ", ", e.g. country A,
            // region B and no city give "A, B".
            String loc = country;
            if (region.length() > 0)
                loc = loc + ", " + region;
            if (city.length() > 0)
                loc = loc + ", " + city;
            user.setLocation(loc);
        }

        user.mAvatarSmall = json.optString("pic_small", "");
        user.mAvatar = json.optString("pic", "");
        user.mAvatarBig = json.optString("pic_big", "");

        return user;
    }
}
