package ru.pelraro.mrgservice;

import java.util.HashMap;

/**
 * The SDK's map of values: JSON objects are read into it and requests are built with it.
 */
public class MRGSMap extends HashMap<Object, Object> {
    public MRGSMap() {
    }

    public MRGSMap(Object key, Object value) {
        put(key, value);
    }

    public MRGSMap addObject(Object key, Object value) {
        put(key, value);
        return this;
    }

    public Object valueForKey(Object key) {
        return get(key);
    }

    public Object objectForKey(Object key) {
        return get(key);
    }

    /** The value under the key, or the default when it is absent or null. */
    @SuppressWarnings("unchecked")
    public <T> T get(Object key, T defaultValue) {
        Object value = get(key);
        return value == null ? defaultValue : (T) value;
    }

    public String asJsonString() {
        return MRGSJson.stringWithMap(this);
    }
}
