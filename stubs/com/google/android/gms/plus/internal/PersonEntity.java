// Stand-in for Google+ (com.google.android.gms.plus): a profile read from the Google+ REST API's JSON.
package com.google.android.gms.plus.internal;

import com.google.android.gms.plus.model.people.Person;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

public final class PersonEntity implements Person, Person.Name, Person.PlacesLived, Person.Image {
    private final JSONObject mJson;

    public PersonEntity(JSONObject json) {
        mJson = json;
    }

    private PersonEntity part(String key) {
        return new PersonEntity(mJson.optJSONObject(key) != null ? mJson.optJSONObject(key) : new JSONObject());
    }

    private String text(String key) { return mJson.optString(key, null); }

    public boolean hasId() { return mJson.has("id"); }
    public String getId() { return text("id"); }
    public boolean hasNickname() { return mJson.has("nickname"); }
    public String getNickname() { return text("nickname"); }
    public boolean hasDisplayName() { return mJson.has("displayName"); }
    public String getDisplayName() { return text("displayName"); }
    public boolean hasName() { return mJson.has("name"); }
    public Name getName() { return part("name"); }
    public boolean hasGender() { return mJson.has("gender"); }
    public int getGender() { return "male".equals(text("gender")) ? 0 : "female".equals(text("gender")) ? 1 : 2; }
    public boolean hasBirthday() { return mJson.has("birthday"); }
    public String getBirthday() { return text("birthday"); }
    public boolean hasPlacesLived() { return mJson.has("placesLived"); }
    public boolean hasImage() { return mJson.has("image"); }
    public Image getImage() { return part("image"); }

    public List<PlacesLived> getPlacesLived() {
        List<PlacesLived> places = new ArrayList<PlacesLived>();
        JSONArray array = mJson.optJSONArray("placesLived");
        for (int i = 0; array != null && i < array.length(); i++) places.add(new PersonEntity(array.optJSONObject(i)));
        return places;
    }

    public boolean hasGivenName() { return mJson.has("givenName"); }
    public String getGivenName() { return text("givenName"); }
    public boolean hasFamilyName() { return mJson.has("familyName"); }
    public String getFamilyName() { return text("familyName"); }
    public boolean hasMiddleName() { return mJson.has("middleName"); }
    public String getMiddleName() { return text("middleName"); }
    public boolean hasPrimary() { return mJson.has("primary"); }
    public boolean isPrimary() { return mJson.optBoolean("primary"); }
    public boolean hasValue() { return mJson.has("value"); }
    public String getValue() { return text("value"); }
    public boolean hasUrl() { return mJson.has("url"); }
    public String getUrl() { return text("url"); }
}
