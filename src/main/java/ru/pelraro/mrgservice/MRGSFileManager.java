package ru.pelraro.mrgservice;

import android.content.Context;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;

/**
 * The SDK's files: its folders under the app's files folder, and reading and writing whole files.
 */
public class MRGSFileManager {
    /** The app's files folder, ending with "/". */
    public static String getWritableAppPath(Context context) {
        return context.getFilesDir().getAbsolutePath() + "/";
    }

    /** Folder of data kept between purchases, ending with "/". */
    public static String getPastboardPath() {
        return getWritableAppPath(MRGService.getAppContext()) + "mrgs/pastboard/";
    }

    /** Folder of the signed-in users' data. */
    public static String getAuthPath() {
        return getWritableAppPath(MRGService.getAppContext()) + "mrgs/auth";
    }

    public static byte[] readFile(String path) {
        return readFile(new File(path));
    }

    /** The file's bytes, or null when it is missing or cannot be read. */
    public static byte[] readFile(File file) {
        if (!file.isFile()) {
            return null;
        }
        try (RandomAccessFile input = new RandomAccessFile(file, "r")) {
            byte[] bytes = new byte[(int) input.length()];
            input.readFully(bytes);
            return bytes;
        } catch (IOException e) {
            MRGSLog.error("MRGSFileManager cannot read " + file, e);
            return null;
        }
    }

    public static void writeFile(byte[] data, String path) {
        writeFile(data, new File(path));
    }

    public static void writeFile(byte[] data, File file) {
        file.getParentFile().mkdirs();
        try (FileOutputStream output = new FileOutputStream(file)) {
            output.write(data);
        } catch (IOException e) {
            MRGSLog.error("MRGSFileManager cannot write " + file, e);
        }
    }
}
