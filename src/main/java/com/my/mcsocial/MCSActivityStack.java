/*
 * Keeps activities newest-first: push adds at the head unless already present, pop removes a given
 * one from any position, and peek returns the head or null when empty.
 */
package com.my.mcsocial;

import android.app.Activity;

import java.util.LinkedList;
import java.util.List;

/**
 * LIFO stack for activities
 *
 * */
class MCSActivityStack
{
    private final List<Activity> mStack = new LinkedList<Activity>();

    void push(Activity activity) {
        if(!mStack.contains(activity)) mStack.add(0, activity);
    }

    void pop(Activity activity) {
        mStack.remove(activity);
    }

    Activity peek() {
        if(mStack.size() == 0) return null;
        return mStack.get(0);
    }
}
