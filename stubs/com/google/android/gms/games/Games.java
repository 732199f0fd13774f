// Stand-in for Google Play Games (com.google.android.gms.games): the clients for a signed-in account, and the
// GoogleApiClient-era API, which connects when an account is signed in on the device.
package com.google.android.gms.games;

import android.app.Activity;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.games.internal.GamesService;
import com.google.android.gms.games.stats.Stats;

import java.util.Collections;
import java.util.concurrent.Callable;

public final class Games {
    public static final Api<Void> API = new Api<Void>(new Api.Connector() {
        @Override
        public Object connect(GoogleApiClient client) throws ApiException {
            GoogleSignInAccount account = GoogleSignIn.getLastSignedInAccount(client.getContext());
            if (account == null) throw new ApiException(new Status(ConnectionResult.SIGN_IN_REQUIRED));
            return account;
        }
    });

    public static final Players Players = new Players() {
        @Override
        public Player getCurrentPlayer(GoogleApiClient client) {
            GoogleSignInAccount account = (GoogleSignInAccount) client.getApiState(API);
            return account == null ? null : GamesService.player(account);
        }

        @Override
        public PendingResult<LoadPlayersResult> loadPlayer(final GoogleApiClient client, final String playerId) {
            return new PendingResult<LoadPlayersResult>(new Callable<LoadPlayersResult>() {
                @Override
                public LoadPlayersResult call() {
                    Player current = getCurrentPlayer(client);
                    // Only the current player's id is found here; Play Games can load any player
                    // by id.
                    boolean found = current != null && current.getPlayerId().equals(playerId);
                    return playersResult(new Status(found ? 0 : 7), found ? current : null);
                }
            }, new PendingResult.Failure<LoadPlayersResult>() {
                @Override
                public LoadPlayersResult create(Status status) {
                    return playersResult(status, null);
                }
            });
        }
    };

    public static final Stats Stats = new Stats() {
        @Override
        public PendingResult<LoadPlayerStatsResult> loadPlayerStats(final GoogleApiClient client, boolean forceReload) {
            return new PendingResult<LoadPlayerStatsResult>(new Callable<LoadPlayerStatsResult>() {
                @Override
                public LoadPlayerStatsResult call() {
                    return statsResult(new Status(client.hasConnectedApi(API) ? 0 : ConnectionResult.SIGN_IN_REQUIRED));
                }
            }, new PendingResult.Failure<LoadPlayerStatsResult>() {
                @Override
                public LoadPlayerStatsResult create(Status status) {
                    return statsResult(status);
                }
            });
        }
    };

    public static PlayersClient getPlayersClient(Activity activity, GoogleSignInAccount account) {
        return new PlayersClient(account);
    }

    /**
     * The account is ignored, so every account shares one set of achievement progress, unlike Play
     * Games, where the client works for the given account.
     */
    public static AchievementsClient getAchievementsClient(Activity activity, GoogleSignInAccount account) {
        return new AchievementsClient();
    }

    public static LeaderboardsClient getLeaderboardsClient(Activity activity, GoogleSignInAccount account) {
        return new LeaderboardsClient(account);
    }

    public static PendingResult<Status> signOut(GoogleApiClient client) {
        return new PendingResult<Status>(new Callable<Status>() {
            @Override
            public Status call() {
                // The given client is not used here, whereas Play Games signs out through it.
                GoogleSignIn.getClient(null, null).signOut();
                return Status.RESULT_SUCCESS;
            }
        }, new PendingResult.Failure<Status>() {
            @Override
            public Status create(Status status) {
                return status;
            }
        });
    }

    private static com.google.android.gms.games.Players.LoadPlayersResult playersResult(final Status status, final Player player) {
        return new com.google.android.gms.games.Players.LoadPlayersResult() {
            @Override
            public PlayerBuffer getPlayers() {
                return new PlayerBuffer(player == null ? Collections.<Player>emptyList() : Collections.singletonList(player));
            }

            @Override
            public Status getStatus() {
                return status;
            }
        };
    }

    private static Stats.LoadPlayerStatsResult statsResult(final Status status) {
        return new Stats.LoadPlayerStatsResult() {
            @Override
            public Status getStatus() {
                return status;
            }
        };
    }
}
