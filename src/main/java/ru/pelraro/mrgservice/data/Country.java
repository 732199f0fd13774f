package ru.pelraro.mrgservice.data;

import androidx.annotation.NonNull;

import ru.pelraro.mrgservice.MRGSMap;

/**
 * The country and region that the MRGS geo endpoint answers for the device.
 */
public class Country {
    public String country;
    public String region;

    /** From the endpoint's JSON {"country": ..., "region": ...}; an absent key is empty. */
    @NonNull
    public static Country fromMap(@NonNull MRGSMap map) {
        Country result = new Country();
        result.country = map.get("country", "");
        result.region = map.get("region", "");
        return result;
    }

    @NonNull
    @Override
    public String toString() {
        return "Country{country=" + country + ", region=" + region + '}';
    }
}
