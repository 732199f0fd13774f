/*
 * Stores the advert watch history as one JSON string in a private preferences file. Write turns
 * each item into an object with "id", "type" (the enum name) and "time", and read turns them back
 * in the same order. Read never throws: a bad entry ends the read, and the items parsed before it
 * are returned.
 */
package ru.pelraro.mrgservice.advertising.history;

import android.content.Context;
import android.content.SharedPreferences;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

import ru.pelraro.mrgservice.MRGSLog;

/**
 * Keeps the advert watch history in the app's preferences as a JSON array.
 */
class AdvertHistoryStorage implements HistoryStorage<List<AdvertHistoryItem>> {
    private static final String PREF_NAME = "mrgs.advertising.history";
    private static final String KEY = "history";

    private final SharedPreferences preferences;

    AdvertHistoryStorage(Context context) {
        preferences = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
    }

    @Override
    public List<AdvertHistoryItem> read() {
        List<AdvertHistoryItem> items = new ArrayList<>();
        try {
            // An absent key reads as an empty array, so the first run gives an empty list.
            JSONArray array = new JSONArray(preferences.getString(KEY, "[]"));
            for (int i = 0; i < array.length(); i++) {
                JSONObject item = array.getJSONObject(i);
                // valueOf throws IllegalArgumentException on an unknown type name, which is why
                // the catch takes that exception too; any entries after the bad one are dropped.
                items.add(AdvertHistoryItem.create(item.getString("id"),
                        AdvertHistoryItem.CampaignType.valueOf(item.getString("type")), item.getInt("time")));
            }
        } catch (JSONException | IllegalArgumentException e) {
            MRGSLog.error("AdvertHistoryStorage cannot read the history", e);
        }
        return items;
    }

    @Override
    public void write(List<AdvertHistoryItem> items) {
        JSONArray array = new JSONArray();
        try {
            for (AdvertHistoryItem item : items) {
                array.put(new JSONObject().put("id", item.campaignId).put("type", item.campaignType.name())
                        .put("time", item.viewTimeSeconds));
            }
        } catch (JSONException e) {
            MRGSLog.error("AdvertHistoryStorage cannot write the history", e);
        }
        // Runs even when a put failed, so the stored array then holds only the items put before
        // the failure; apply writes to disk in the background.
        preferences.edit().putString(KEY, array.toString()).apply();
    }
}
