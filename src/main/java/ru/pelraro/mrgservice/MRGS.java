package ru.pelraro.mrgservice;

import android.content.Context;
import android.content.SharedPreferences;

import java.net.URLEncoder;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Map;
import java.util.Random;
import java.util.UUID;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * The SDK's small helpers: time, ids, hashes, encryption of stored data, user defaults, HTTP parameters.
 */
public class MRGS {
    private static final String USER_DEFAULTS = "MRGSUserDefaults";
    private static final int IV_LENGTH = 16;
    private static final Random random = new Random();

    /** Seconds since the epoch (an int, as the GDPR events send it). */
    public static int timeUnix() {
        return (int) (System.currentTimeMillis() / 1000L);
    }

    public static String generateUniqueId() {
        return UUID.randomUUID().toString();
    }

    public static String md5(String text) {
        return hex(digest("MD5", text.getBytes(java.nio.charset.StandardCharsets.UTF_8)));
    }

    /** A random number from min to max, both included. */
    public static int random(int min, int max) {
        return min + (int) ((random.nextLong() & Long.MAX_VALUE) % ((long) max - min + 1));
    }

    /** AES of the data with a key made from the given bytes (which may be empty); null on failure. */
    public static byte[] encode(byte[] data, byte[] key) {
        try {
            byte[] iv = new byte[IV_LENGTH];
            new SecureRandom().nextBytes(iv);
            byte[] encoded = cipher(Cipher.ENCRYPT_MODE, key, iv).doFinal(data);
            byte[] result = Arrays.copyOf(iv, IV_LENGTH + encoded.length);
            System.arraycopy(encoded, 0, result, IV_LENGTH, encoded.length);
            return result;
        } catch (Exception e) {
            MRGSLog.error("MRGS.encode failed", e);
            return null;
        }
    }

    public static byte[] decode(byte[] data, byte[] key) {
        return decode(data, key, true);
    }

    /** Inverts encode; null when the data was not encoded with this key. */
    public static byte[] decode(byte[] data, byte[] key, boolean logErrors) {
        try {
            byte[] iv = Arrays.copyOf(data, IV_LENGTH);
            return cipher(Cipher.DECRYPT_MODE, key, iv).doFinal(data, IV_LENGTH, data.length - IV_LENGTH);
        } catch (Exception e) {
            if (logErrors) {
                MRGSLog.error("MRGS.decode failed", e);
            }
            return null;
        }
    }

    private static Cipher cipher(int mode, byte[] key, byte[] iv) throws Exception {
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        byte[] aesKey = Arrays.copyOf(digest("SHA-256", key), 16);
        cipher.init(mode, new SecretKeySpec(aesKey, "AES"), new IvParameterSpec(iv));
        return cipher;
    }

    private static byte[] digest(String algorithm, byte[] data) {
        try {
            return MessageDigest.getInstance(algorithm).digest(data);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static String hex(byte[] bytes) {
        StringBuilder builder = new StringBuilder();
        for (byte b : bytes) {
            builder.append(String.format("%02x", b & 0xff));
        }
        return builder.toString();
    }

    public static boolean getUserDefaults(String key, boolean defaultValue) {
        return userDefaults().getBoolean(key, defaultValue);
    }

    public static void setUserDefaults(String key, boolean value) {
        userDefaults().edit().putBoolean(key, value).apply();
    }

    private static SharedPreferences userDefaults() {
        return MRGService.getSharedPreferences(USER_DEFAULTS);
    }

    /** A parameter's value as text: maps and lists as JSON. */
    static String httpValue(Object value) {
        return value instanceof Map || value instanceof java.util.List
                ? MRGSJson.toJson(value).toString() : String.valueOf(value);
    }

    /**
     * The parameters as "key=value&..." URL-encoded; with a secret, a "sign" parameter is added: the md5 of the
     * query and the secret.
     */
    public static String formatForHTTP(MRGSMap params, String secret) {
        StringBuilder query = new StringBuilder();
        try {
            for (Map.Entry<Object, Object> entry : params.entrySet()) {
                query.append(query.length() == 0 ? "" : "&")
                        .append(URLEncoder.encode(String.valueOf(entry.getKey()), "UTF-8")).append('=')
                        .append(URLEncoder.encode(httpValue(entry.getValue()), "UTF-8"));
            }
        } catch (java.io.UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
        if (secret != null) {
            String sign = md5(query + secret);
            query.append(query.length() == 0 ? "" : "&").append("sign=").append(sign);
        }
        return query.toString();
    }
}
