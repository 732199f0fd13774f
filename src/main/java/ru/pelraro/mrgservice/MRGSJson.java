/*
 * Converts between JSON text and trees of MRGSMap and MRGSList: mapWithString parses text into a
 * JSONObject and hands it to the recursive fromJson, while stringWithMap walks a map with the
 * recursive toJson back into org.json objects and prints them. JSON null becomes Java null on
 * reading and is written back as JSON null.
 */
package ru.pelraro.mrgservice;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * JSON text to and from the SDK's maps: objects are MRGSMap, arrays MRGSList, numbers and booleans stay as
 * org.json reads them (whole numbers that fit are Integer).
 */
public class MRGSJson {
    /** The map read from JSON text, or null when the text is not a JSON object. */
    public static MRGSMap mapWithString(String json) {
        // Null text gives null without a log line; unparsable text is logged and also gives null,
        // so callers see one result for both.
        if (json == null) {
            return null;
        }
        try {
            // The cast holds because fromJson always turns a JSONObject into an MRGSMap.
            return (MRGSMap) fromJson(new JSONObject(json));
        } catch (JSONException e) {
            MRGSLog.vp("MRGSJson cannot read " + json + ": " + e.getMessage());
            return null;
        }
    }

    public static String stringWithMap(MRGSMap map) {
        return toJson(map).toString();
    }

    /**
     * Converts depth first: {"a":[1,null]} becomes an MRGSMap whose "a" is an MRGSList of 1 and
     * null.
     */
    static Object fromJson(Object value) throws JSONException {
        if (value instanceof JSONObject) {
            JSONObject object = (JSONObject) value;
            MRGSMap map = new MRGSMap();
            for (Iterator<String> keys = object.keys(); keys.hasNext(); ) {
                String key = keys.next();
                map.put(key, fromJson(object.get(key)));
            }
            return map;
        }
        if (value instanceof JSONArray) {
            JSONArray array = (JSONArray) value;
            MRGSList list = new MRGSList();
            for (int i = 0; i < array.length(); i++) {
                list.add(fromJson(array.get(i)));
            }
            return list;
        }
        // Turning JSONObject.NULL into null lets MRGSMap.get(key, default) treat a JSON null as
        // absent.
        return value == JSONObject.NULL ? null : value;
    }

    static Object toJson(Object value) {
        if (value instanceof Map) {
            JSONObject object = new JSONObject();
            for (Map.Entry<?, ?> entry : ((Map<?, ?>) value).entrySet()) {
                try {
                    // Keys become text through String.valueOf, so an Integer key 5 is written as
                    // "5"; a value org.json refuses, such as a non-finite number, skips only that
                    // entry.
                    object.put(String.valueOf(entry.getKey()), toJson(entry.getValue()));
                } catch (JSONException e) {
                    MRGSLog.error("MRGSJson cannot write " + entry.getKey(), e);
                }
            }
            return object;
        }
        if (value instanceof List) {
            JSONArray array = new JSONArray();
            for (Object item : (List<?>) value) {
                array.put(toJson(item));
            }
            return array;
        }
        // Null is written as JSON null so its key is kept; strings, numbers and booleans pass
        // through unchanged.
        return value == null ? JSONObject.NULL : value;
    }
}
