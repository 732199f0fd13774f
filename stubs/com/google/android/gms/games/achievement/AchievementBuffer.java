// Stand-in for Google Play Games (com.google.android.gms.games.achievement): loaded achievements.
package com.google.android.gms.games.achievement;

import java.util.ArrayList;
import java.util.List;

public final class AchievementBuffer {
    private final List<Achievement> mItems;

    public AchievementBuffer(List<? extends Achievement> items) {
        mItems = new ArrayList<Achievement>(items);
    }

    public int getCount() { return mItems.size(); }

    public Achievement get(int index) { return mItems.get(index); }

    public void release() { }
}
