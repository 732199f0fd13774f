// Stand-in for Google Play Games (com.google.android.gms.games): a player.
package com.google.android.gms.games;

import android.net.Uri;

public interface Player {
    String getPlayerId();
    String getDisplayName();
    boolean hasIconImage();
    Uri getIconImageUri();
    boolean hasHiResImage();
    Uri getHiResImageUri();
}
