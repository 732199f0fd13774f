/*
 * Builds the library's user record from a VK API user and later picks an avatar URL by requested
 * width. fromVKUser copies id, names, gender, birth date, location and four photo URLs into
 * private fields, filling gaps in smaller sizes from neighbouring ones. getAvatarUrl then reads
 * only those fields, so it relies on an object made by fromVKUser, which is the only caller of the
 * private constructor here.
 */
package com.my.mcsocial;

import com.vk.sdk.api.model.VKApiUserFull;

import org.json.JSONException;

class MCSVkUser extends MCSUser
{
    /**
     * Avatar URLs by size; getAvatarUrl treats null and empty alike as not available.
     */
    private String mPhoto50;
    private String mPhoto100;
    private String mPhoto200;
    private String mPhotoMax;

    private MCSVkUser()
    {
        super(MCSocial.VKONTAKTE);
    }

    /**
     * Picks the size bucket from widthHint alone, ignoring heightHint, and falls back to other
     * sizes when the preferred one is null or empty. For example, widthHint 80 lands in the 100
     * bucket and returns mPhoto100 if set, else mPhotoMax, else mPhoto50. Any width above 200
     * returns mPhotoMax as it is.
     */
    @Override
    public String getAvatarUrl(int widthHint, int heightHint)
    {
        String url;
        // Widths of 50 or less fall back straight to the max-size URL rather than to the 100 or
        // 200 sizes.
        if(widthHint <= 50)
            url = (mPhoto50 != null && mPhoto50.length() > 0) ? mPhoto50 : mPhotoMax;
        else if(widthHint <= 100)
            url = (mPhoto100 != null && mPhoto100.length() > 0) ? mPhoto100 : ((mPhotoMax != null && mPhotoMax.length() > 0) ? mPhotoMax : mPhoto50);
        else if(widthHint <= 200)
        {
            if (mPhoto200 != null && mPhoto200.length() > 0)
                url = mPhoto200;
            else if (mPhotoMax != null && mPhotoMax.length() > 0)
                url = mPhotoMax;
            else if (mPhoto100 != null && mPhoto100.length() > 0)
                url = mPhoto100;
            else
                url = mPhoto50;
        }
        else
            url = mPhotoMax;

        MCSLog.v("getAvatarUrl all photos: 50: %s, 100: %s, 200: %s, max: %s",
                mPhoto50 != null ? mPhoto50 : "",
                mPhoto100 != null ? mPhoto100 : "",
                mPhoto200 != null ? mPhoto200 : "",
                mPhotoMax != null ? mPhotoMax : "");

        MCSLog.v("getAvatarUrl for user: %s is %s", nick(), url);

        return url;
    }

    /**
     * Maps a VK full profile to an MCSVkUser; the nickname falls back to the screen name when VK
     * returns none.
     */
    static MCSVkUser fromVKUser(VKApiUserFull vkUser)
    {
        MCSVkUser mcsUser = new MCSVkUser();
        mcsUser.setId(String.valueOf(vkUser.getId()));
        String nick = vkUser.nickname;
        if(nick == null || nick.length() == 0)
            nick = vkUser.screen_name;
        mcsUser.setName(nick, vkUser.first_name + " " + vkUser.last_name, vkUser.first_name, vkUser.last_name, "");
        // VK codes sex as 1 for female and 2 for male; any other value, including 0, falls through
        // default into the unknown case.
        switch(vkUser.sex)
        {
            case 1:
                mcsUser.setGender("female");
                break;
            case 2:
                mcsUser.setGender("male");
                break;
            default:
            case 0:
                mcsUser.setGender("unknown");
                break;
        }
        // Birth dates arrive dot-separated, and the parts are passed to MCSDate in the order they
        // appear. Two parts give a date without a year, and three parts give a full date; for
        // example, "12.5.1990" yields MCSDate(12, 5, 1990). Any other part count leaves the birth
        // date unset.
        if(vkUser.bdate != null && vkUser.bdate.length() > 0)
        {
            String[] birthDate = vkUser.bdate.split("\\.");
            if(birthDate.length == 2)
            {
                mcsUser.setBirthDate(new MCSDate(Integer.parseInt(birthDate[0]), Integer.parseInt(birthDate[1])));
            }
            else if(birthDate.length == 3)
            {
                mcsUser.setBirthDate(new MCSDate(Integer.parseInt(birthDate[0]), Integer.parseInt(birthDate[1]), Integer.parseInt(birthDate[2])));
            }
        }
        // Location is the country title, with the city appended after a comma when its title is
        // non-empty.
        String location = "";
        if(vkUser.country != null)
            location = vkUser.country.title;
        if(vkUser.city != null && vkUser.city.title.length() > 0)
            location = location + ", " + vkUser.city.title;
        mcsUser.setLocation(location);
        // Each larger size falls back to the raw next-smaller VK field, so a missing photo_100
        // makes mPhoto100 take photo_50. Only mPhoto50 is forced to an empty string instead of
        // null.
        mcsUser.mPhoto50 = vkUser.photo_50 != null ? vkUser.photo_50 : "";
        mcsUser.mPhoto100 = vkUser.photo_100 != null ? vkUser.photo_100 : vkUser.photo_50;
        mcsUser.mPhoto200 = vkUser.photo_200 != null ? vkUser.photo_200 : vkUser.photo_100;
        MCSLog.v("fromVKUser vkuser nick:%s photo50:%s, photo100:%s, photo200:%s, photo_max:%s, photo_big:%s",
                nick, vkUser.photo_50, vkUser.photo_100, vkUser.photo_200, vkUser.photo_max, vkUser.photo_big);
        try
        {
            // photo_max is read from the raw JSON fields when present, otherwise photo_200 is
            // used; on a JSON error mPhotoMax stays null.
            mcsUser.mPhotoMax = vkUser.fields != null && vkUser.fields.has("photo_max") ? vkUser.fields.getString("photo_max") : vkUser.photo_200;
        }
        catch(JSONException e)
        {
            MCSLog.v("Fail to parse VK user avatar: " + e);
        }
        MCSLog.v("fromVKUser mcsuser photo50:%s, photo100:%s, photo200:%s, photo_max:%s", mcsUser.mPhoto50, mcsUser.mPhoto100, mcsUser.mPhoto200, mcsUser.mPhotoMax);
        return mcsUser;
    }
}
