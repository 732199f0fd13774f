/*
 * Persists unsent events as a set of JSON strings under one SharedPreferences key. Every change
 * reads the whole set, edits the list in memory and writes it all back. Events are matched by
 * their action alone, so at most one event per action is kept.
 */
package ru.pelraro.mrgservice.gdpr.statistics;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.annotation.NonNull;
import androidx.annotation.RestrictTo;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import ru.pelraro.mrgservice.gdpr.statistics.events.Event;

@RestrictTo(RestrictTo.Scope.LIBRARY)
class EventStorage {

    static final String PREF_NAME = "mrgs.gdpr";
    static final String KEY_UNSENT_EVENTS = "unsent_events";

    private Context context;

    EventStorage(@NonNull Context context) {
        this.context = context;
    }

    void write(@NonNull Event event) {
        List<Event> events = read();

        // Replaces rather than duplicates: writing an event while another with the same action is
        // stored drops the old one, leaving one per action.
        events = removeEventFromList(events, event);
        events.add(event);

        write(events);
    }

    private void write(@NonNull List<Event> events) {
        // A HashSet keeps no order, so read returns events in no fixed order.
        Set<String> unsentEvents = new HashSet<>();
        for (Event event : events) {
            unsentEvents.add(event.toJson());
        }

        // apply updates the preferences in memory at once and writes to disk asynchronously.
        getPref().edit()
            .putStringSet(KEY_UNSENT_EVENTS, unsentEvents)
            .apply();
    }

    @NonNull
    List<Event> read() {
        List<Event> events = new ArrayList<>();

        // With nothing stored, the default empty set gives an empty list.
        Set<String> unsentEvents = getPref().getStringSet(KEY_UNSENT_EVENTS, new HashSet<String>());
        for (String unsentEvent : unsentEvents) {
            events.add(Event.fromJson(unsentEvent));
        }

        return events;
    }

    void remove(@NonNull Event event) {
        List<Event> events = read();

        // Removes every stored event with the same action, not only one equal to the argument.
        events = removeEventFromList(events, event);

        write(events);
    }

    @NonNull
    private List<Event> removeEventFromList(@NonNull List<Event> events, @NonNull Event event) {
        List<Event> removed = new ArrayList<>();

        for (Event e : events) {
            if (e.getAction().equals(event.getAction())) {
                removed.add(e);
            }
        }
        events.removeAll(removed);

        return events;
    }

    void clear() {
        getPref().edit()
            .remove(KEY_UNSENT_EVENTS)
            .apply();
    }

    @NonNull
    private SharedPreferences getPref() {
        return context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
    }
}
