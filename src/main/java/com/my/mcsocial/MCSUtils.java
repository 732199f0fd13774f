/*
 * Small static helpers for the package: joining strings, MD5 hex digests, reading the display size
 * and setting a WebView option.
 */
package com.my.mcsocial;

import android.graphics.Point;
import android.view.Display;
import android.webkit.WebView;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.List;

class MCSUtils {

    static String listToString(List<String> list, String separator) {
        StringBuilder builder = new StringBuilder();
        for (String item : list) {
            // This checks the builder's length rather than the position, so leading empty items
            // add no separator: ["", "b"] with "," gives "b", and an empty list gives "".
            if (builder.length() > 0) builder.append(separator);
            builder.append(item);
        }
        return builder.toString();
    }

    /** Lower-case hex MD5 of the UTF-8 bytes */
    static String md5(String text) {
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8));
            StringBuilder hex = new StringBuilder();
            // %02x pads each byte to two digits, so the 16-byte digest becomes 32 hex characters.
            for (byte b : digest) hex.append(String.format("%02x", b));
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            // Every Java platform must provide MD5, so this branch is not expected to run.
            throw new IllegalStateException(e);
        }
    }

    static Point getDisplaySize(Display display) {
        Point size = new Point();
        display.getSize(size);
        return size;
    }

    @SuppressWarnings("deprecation")
    static void setWebViewSavePassword(WebView webView, boolean save) {
        webView.getSettings().setSavePassword(save);
    }
}
