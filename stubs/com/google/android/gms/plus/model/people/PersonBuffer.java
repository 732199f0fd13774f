// Stand-in for Google+ (com.google.android.gms.plus.model.people): loaded profiles.
package com.google.android.gms.plus.model.people;

import java.util.ArrayList;
import java.util.List;

public final class PersonBuffer {
    private final List<Person> mItems;

    public PersonBuffer(List<? extends Person> items) {
        mItems = new ArrayList<Person>(items);
    }

    public int getCount() { return mItems.size(); }

    public Person get(int index) { return mItems.get(index); }

    /**
     * Does nothing here; the library's buffer frees its data on close.
     */
    public void close() { }
}
