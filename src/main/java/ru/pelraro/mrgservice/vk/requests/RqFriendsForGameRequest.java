/*
 * Builds the VK call that lists the IDs of the user's friends for the app, in either invite or
 * request mode. The factories pick the mode, and the parser turns the response items into a list
 * of integers.
 */
package ru.pelraro.mrgservice.vk.requests;

import com.vk.api.sdk.requests.VKRequest;

import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.json.JSONArray;
import org.json.JSONObject;

public class RqFriendsForGameRequest extends VKRequest<List<Integer>> {

    public static RqFriendsForGameRequest forInvite() {
        return new RqFriendsForGameRequest("invite");
    }

    public static RqFriendsForGameRequest forRequest() {
        return new RqFriendsForGameRequest("request");
    }

    private RqFriendsForGameRequest(@NotNull String type) {
        super("apps.getFriendsList");
        // With extended set to 0 the items are plain numeric user IDs, which the parser relies on.
        addParam("extended", 0);
        addParam("type", type);
    }

    @Override
    public List<Integer> parse(@NotNull JSONObject r) throws Exception {
        // Throws if the response or items is absent or if any item is not an integer, failing the
        // whole request.
        JSONArray array = r.getJSONObject("response").getJSONArray("items");
        List<Integer> friendIds = new ArrayList<>(array.length());
        for (int i = 0; i < array.length(); i++) {
            friendIds.add(array.getInt(i));
        }
        return friendIds;
    }
}
