/*
 * Turns social-network events into requests for MRGSTransferManager's queue, each with the event
 * name as the GET "action" and the details as POST fields; Bundles are first turned into nested
 * MRGSMaps.
 */
package ru.pelraro.mrgservice;

import android.os.Bundle;

/**
 * Social statistics for the MRGS server: sign-ins, posts, invites, friends and the user's profile in a social
 * network. com.my.mcsocial.MCSocialTracker finds these methods by reflection.
 */
public class MRGSSocial {
    public static void onLogin(String social) {
        send("socialLogin", new MRGSMap("social", social));
    }

    public static void onPost(String social, String postId) {
        send("socialPost", new MRGSMap("social", social).addObject("postId", postId));
    }

    public static void onInvite(String social, int count) {
        send("socialInvite", new MRGSMap("social", social).addObject("count", count));
    }

    public static void setFriends(String social, int count, Bundle friends) {
        send("socialFriends", new MRGSMap("social", social).addObject("count", count)
                .addObject("friends", toMap(friends)));
    }

    public static void setUserInfo(Bundle userInfo) {
        // The profile's keys become the POST fields themselves, not one nested entry.
        send("socialUserInfo", toMap(userInfo));
    }

    /**
     * Nested Bundles become nested maps at any depth; other values, arrays and lists among them,
     * go in as they are, and a null bundle gives an empty map.
     */
    private static MRGSMap toMap(Bundle bundle) {
        MRGSMap map = new MRGSMap();
        if (bundle != null) {
            for (String key : bundle.keySet()) {
                Object value = bundle.get(key);
                map.put(key, value instanceof Bundle ? toMap((Bundle) value) : value);
            }
        }
        return map;
    }

    private static void send(String action, MRGSMap post) {
        MRGSLog.v("MRGSSocial " + action);
        MRGSTransferManager.addToSendingBuffer(new MRGSMap("GET", new MRGSMap("action", action)).addObject("POST", post));
    }
}
