// Stand-in for Google Play Games (com.google.android.gms.games): players through a GoogleApiClient.
package com.google.android.gms.games;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Result;

public interface Players {
    interface LoadPlayersResult extends Result {
        PlayerBuffer getPlayers();
    }

    Player getCurrentPlayer(GoogleApiClient client);

    PendingResult<LoadPlayersResult> loadPlayer(GoogleApiClient client, String playerId);
}
