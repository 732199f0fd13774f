// Stand-in for Google Play Games (com.google.android.gms.games): loaded players.
package com.google.android.gms.games;

import java.util.ArrayList;
import java.util.List;

public final class PlayerBuffer {
    private final List<Player> mItems;

    public PlayerBuffer(List<? extends Player> items) {
        mItems = new ArrayList<Player>(items);
    }

    public int getCount() { return mItems.size(); }

    public Player get(int index) { return mItems.get(index); }

    /**
     * No-op here; real buffers release their data.
     */
    public void close() { }
}
