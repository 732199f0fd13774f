/*
 * Declares the social operations of a sign-in module. Each one reports through a callback with one
 * success method and one error method. A lookup of one user reuses
 * MRGSAuthentication.UserCallback, while lookups of several users and friends share
 * FriendsCallback.
 */
package ru.pelraro.mrgservice.social;

import java.util.List;

import ru.pelraro.mrgservice.MRGSError;
import ru.pelraro.mrgservice.MRGSList;
import ru.pelraro.mrgservice.MRGSUser;
import ru.pelraro.mrgservice.authentication.MRGSAuthentication;

/**
 * The social part of a sign-in module: other users, friends and game requests.
 */
public interface MRGSSocial {
    interface FriendsCallback {
        void onSuccess(List<MRGSUser> friends);

        void onError(MRGSError error);
    }

    interface GameRequestResultCallback {
        /**
         * Receives the list of user ids that the request result carries.
         */
        void onSuccess(List<String> userIds);

        void onError(MRGSError error);
    }

    interface GameRequestCallback {
        void onSuccess(MRGSList requests);

        void onError(MRGSError error);
    }

    interface GameRequestDeleteCallback {
        void onSuccess();

        void onError(MRGSError error);
    }

    interface ShareCallback {
        void onSuccess();

        void onError(MRGSError error);
    }

    void getUserWithId(String userId, MRGSAuthentication.UserCallback callback);

    void getUsersWithId(List<String> userIds, FriendsCallback callback);

    void getFriends(FriendsCallback callback);

    /**
     * This form names no recipients; the other overload takes an explicit list of users.
     */
    void sendGameRequest(String title, String message, boolean exclusive, GameRequestResultCallback callback);

    void sendGameRequest(String title, String message, boolean exclusive, List<String> users,
                         GameRequestResultCallback callback);

    /**
     * The requests come back as an MRGSList rather than as typed objects.
     */
    void getGameRequests(GameRequestCallback callback);

    void deleteGameRequest(String requestId, GameRequestDeleteCallback callback);
}
