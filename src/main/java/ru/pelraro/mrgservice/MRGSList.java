package ru.pelraro.mrgservice;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;

/**
 * The SDK's list of values: JSON arrays are read into it; it is kept in a file as a JSON array.
 */
public class MRGSList extends ArrayList<Object> {
    /** The list saved at the path, or null when there is none or it cannot be read. */
    public static MRGSList open(String path) {
        byte[] bytes = MRGSFileManager.readFile(path);
        if (bytes == null) {
            return null;
        }
        try {
            return (MRGSList) MRGSJson.fromJson(new org.json.JSONArray(new String(bytes, StandardCharsets.UTF_8)));
        } catch (Exception e) {
            MRGSLog.error("MRGSList cannot open " + path, e);
            return null;
        }
    }

    public void save(String path) {
        MRGSFileManager.writeFile(MRGSJson.toJson(this).toString().getBytes(StandardCharsets.UTF_8), new File(path));
    }
}
