package ru.pelraro.mrgservice.games;

import ru.pelraro.mrgservice.MRGSUser;

/**
 * A score on a leaderboard, with its rank and the player it is tagged with.
 */
public interface MRGSScore {
    String leaderboardId();

    long rank();

    String displayRank();

    long rawScore();

    String displayScore();

    MRGSUser player();
}
