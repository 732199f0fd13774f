package ru.pelraro.mrgservice.internal;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Bundle;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.ArrayList;

import ru.pelraro.mrgservice.MRGSMap;
import ru.pelraro.mrgservice.MRGSUser;
import ru.pelraro.mrgservice.MRGService;
import ru.pelraro.mrgservice.authentication.MRGSAuthenticationNetwork;
import ru.pelraro.mrgservice.utils.optional.Optional;

/**
 * Helpers of the web-dialog sign-in modules (Facebook, MyGames): the Custom-Tabs browser, redirect URLs,
 * URL coding, redirect parameters and the Graph user.
 */
public class Utility {
    private static final String CUSTOM_TABS_SERVICE = "android.support.customtabs.action.CustomTabsService";

    /** The package of an installed browser that offers Custom Tabs, if any. */
    public static Optional<String> getChromePackage() {
        PackageManager packageManager = MRGService.getAppContext().getPackageManager();
        Intent browse = new Intent(Intent.ACTION_VIEW, Uri.parse("https://"));
        for (ResolveInfo info : packageManager.queryIntentActivities(browse, 0)) {
            String packageName = info.activityInfo.packageName;
            if (packageManager.resolveService(new Intent(CUSTOM_TABS_SERVICE).setPackage(packageName), 0) != null) {
                return Optional.of(packageName);
            }
        }
        return Optional.empty();
    }

    /** The redirect that ends a Facebook dialog inside the WebView. */
    public static String getRedirectUrl(String appId) {
        return "fb" + appId + "://authorize";
    }

    /** The redirect that the browser hands back to the app (a VIEW intent) after a Custom-Tab dialog. */
    public static String getActionViewUrl(String packageName) {
        return "fbconnect://cct." + packageName;
    }

    public static String encodeUrl(String text) {
        try {
            return URLEncoder.encode(text, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            return text;
        }
    }

    public static String decodeUrl(String text) {
        try {
            return URLDecoder.decode(text, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            return text;
        }
    }

    /**
     * The parameters of a redirect's query and fragment, values as sent; "name[i]" parameters become a list
     * under "name".
     */
    public static Bundle parseResponseUri(String url) {
        Bundle result = new Bundle();
        Uri uri = Uri.parse(url);
        for (String part : new String[]{uri.getEncodedQuery(), uri.getEncodedFragment()}) {
            if (part == null) {
                continue;
            }
            for (String pair : part.split("&")) {
                int equals = pair.indexOf('=');
                String name = decodeUrl(equals < 0 ? pair : pair.substring(0, equals));
                String value = equals < 0 ? "" : pair.substring(equals + 1);
                int bracket = name.indexOf('[');
                if (bracket > 0 && name.endsWith("]")) {
                    name = name.substring(0, bracket);
                    ArrayList<String> list = result.getStringArrayList(name);
                    if (list == null) {
                        list = new ArrayList<>();
                        result.putStringArrayList(name, list);
                    }
                    list.add(value);
                } else {
                    result.putString(name, value);
                }
            }
        }
        return result;
    }

    /** A Graph API user object as an MRGSUser of Facebook. */
    public static MRGSUser parseUserInfo(MRGSMap graphUser) {
        MRGSUser user = new MRGSUser(MRGSAuthenticationNetwork.MRGSAuthenticationNetworkFacebook);
        user.setId(String.valueOf(graphUser.get("id", "")));
        user.setName("", graphUser.get("name", ""), graphUser.get("first_name", ""),
                graphUser.get("last_name", ""), graphUser.get("middle_name", ""));
        user.setBirthDate(graphUser.get("birthday", ""));
        user.setGender(graphUser.get("gender", ""));
        user.setLocation(graphUser.get("location", new MRGSMap()).get("name", ""));
        MRGSMap picture = graphUser.get("picture", new MRGSMap()).get("data", new MRGSMap());
        user.setAvatar(picture.get("url", ""));
        return user;
    }
}
