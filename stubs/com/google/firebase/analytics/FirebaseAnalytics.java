// Stand-in for Firebase Analytics (com.google.firebase.analytics): no Firebase here; it keeps the events, the user
// properties and the collection switch it is told.
package com.google.firebase.analytics;

import android.content.Context;
import android.os.Bundle;
import android.util.Pair;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

public class FirebaseAnalytics {
    private static final FirebaseAnalytics instance = new FirebaseAnalytics();
    public final Map<String, String> userProperties = new HashMap<>();
    public Boolean collectionEnabled;

    private final List<Pair<String, Bundle>> events = new CopyOnWriteArrayList<>();

    public static FirebaseAnalytics getInstance(Context context) {
        return instance;
    }

    public void setUserProperty(String name, String value) {
        userProperties.put(name, value);
    }

    public void setAnalyticsCollectionEnabled(boolean enabled) {
        collectionEnabled = enabled;
    }

    /**
     * Here the event is only kept in memory, whatever the collection switch says; the library
     * sends logged events to Firebase unless collection is disabled.
     */
    public void logEvent(String name, Bundle params) {
        events.add(Pair.create(name, params));
    }

    /** Test hook: the events logged, oldest first. */
    public List<Pair<String, Bundle>> getLoggedEvents() {
        return events;
    }

    public static class Event {
        public static final String PURCHASE = "purchase";
    }

    public static class Param {
        public static final String ITEM_ID = "item_id";
        public static final String VALUE = "value";
        public static final String CURRENCY = "currency";
        public static final String TRANSACTION_ID = "transaction_id";
    }
}
