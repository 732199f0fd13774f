/*
 * Builds VK calls that check membership in, join or leave a group, each answering with a yes or no
 * result.
 */
package ru.pelraro.mrgservice.vk.requests;

import com.vk.api.sdk.requests.VKRequest;

import org.jetbrains.annotations.NotNull;
import org.json.JSONObject;

public class RqGroup extends VKRequest<Boolean> {

    public static RqGroup isGroupMember(String groupId) {
        return new RqGroup("groups.isMember", groupId);
    }

    public static RqGroup joinGroup(String groupId) {
        return new RqGroup("groups.join", groupId);
    }

    public static RqGroup leaveGroup(String groupId) {
        return new RqGroup("groups.leave", groupId);
    }

    private RqGroup(@NotNull String methodName, String groupId) {
        super(methodName);

        // A group id that is not a decimal integer throws NumberFormatException here, before any
        // request is sent.
        addParam("group_id", Integer.parseInt(groupId));
    }

    @Override
    public Boolean parse(@NotNull JSONObject r) throws Exception {
        // Only a response of exactly 1 counts as success; a missing response or any other number
        // gives false.
        int result = r.optInt("response", 0);
        return result == 1;
    }
}
