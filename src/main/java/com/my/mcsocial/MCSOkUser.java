/*
 * Builds an Odnoklassniki user from a JSON object and chooses an avatar by requested size. Absent
 * string fields become empty strings, but a missing uid makes getString throw JSONException.
 */
package com.my.mcsocial;

import org.json.JSONException;
import org.json.JSONObject;

class MCSOkUser extends MCSUser {
    private String mPic50;
    private String mPic128;
    private String mPic190;
    private String mPic640;

    private MCSOkUser() {
        super(MCSocial.ODNOKLASSNIKI);
    }

    @Override
    public String getAvatarUrl(int width, int height) {
        // The larger side picks the smallest picture that covers it: 100x60 gives 100 and pic128,
        // 50x50 gives pic50, and 300 gives pic640.
        int size = Math.max(width, height);
        if (size <= 50)
            return mPic50;
        else if (size <= 128)
            return mPic128;
        else if (size <= 190)
            return mPic190;
        return mPic640;
    }

    static MCSUser fromJsonObject(JSONObject json) throws JSONException {
        MCSOkUser user = new MCSOkUser();
        user.setId(json.getString("uid"));
        String name = json.optString("name", "");
        user.setName(name, name, json.optString("first_name", ""), json.optString("last_name", ""), "");
        user.setGender(json.optString("gender", "unknown"));

        // "YYYY-MM-DD", or "MM-DD" when the year is hidden
        String[] birthday = json.optString("birthday", "").split("-");
        // The parts are passed in reverse order, so "1990-05-17" becomes MCSDate(17, 5, 1990) and
        // "05-17" becomes MCSDate(17, 5). An empty birthday splits to one part and sets nothing,
        // and a non-numeric part throws NumberFormatException.
        if (birthday.length == 3)
            user.setBirthDate(new MCSDate(Integer.parseInt(birthday[2]), Integer.parseInt(birthday[1]), Integer.parseInt(birthday[0])));
        else if (birthday.length == 2)
            user.setBirthDate(new MCSDate(Integer.parseInt(birthday[1]), Integer.parseInt(birthday[0])));

        JSONObject location = json.optJSONObject("location");
        if (location != null) {
            // countryName is preferred and country is the fallback.
            String country = location.optString("countryName", location.optString("country", ""));
            String city = location.optString("city", "");
            // Both present gives "country, city", one present gives that value alone, and neither
            // gives "".
            user.setLocation(country.length() > 0 && city.length() > 0 ? country + ", " + city : country + city);
        }

        user.mPic50 = json.optString("pic50x50", "");
        user.mPic128 = json.optString("pic128x128", "");
        user.mPic190 = json.optString("pic190x190", "");
        user.mPic640 = json.optString("pic640x480", "");
        return user;
    }
}
