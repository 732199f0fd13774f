/*
 * Defines every VK permission the library understands, pairing its text name, the SDK scope object
 * and its bit in VK's permission bitmask. The name links stored or reported scope lists to SDK
 * scopes, and the mask decodes a permission bitmask returned by the API.
 */
package ru.pelraro.mrgservice.vk.data;

import androidx.annotation.RestrictTo;

import com.vk.api.sdk.auth.VKScope;

@RestrictTo(RestrictTo.Scope.LIBRARY)
public enum MRGSVkScope {
    NOTIFY("notify", VKScope.NOTIFY, 1),
    FRIENDS("friends", VKScope.FRIENDS, 2),
    PHOTOS("photos", VKScope.PHOTOS, 4),
    AUDIO("audio", VKScope.AUDIO, 8),
    VIDEO("video", VKScope.VIDEO, 16),
    STORIES("stories", VKScope.STORIES, 64),
    PAGES("pages", VKScope.PAGES, 128),
    STATUS("status", VKScope.STATUS, 1024),
    NOTES("notes", VKScope.NOTES, 2048),
    MESSAGES("messages", VKScope.MESSAGES, 4096),
    WALL("wall", VKScope.WALL, 8192),
    ADS("ads", VKScope.ADS, 32768),
    OFFLINE("offline", VKScope.OFFLINE, 65536),
    DOCS("docs", VKScope.DOCS, 131072),
    GROUPS("groups", VKScope.GROUPS, 262144),
    NOTIFICATIONS("notifications", VKScope.NOTIFICATIONS, 524288),
    STATS("stats", VKScope.STATS, 1048576),
    EMAIL("email", VKScope.EMAIL, 4194304),
    MARKET("market", VKScope.MARKET, 134217728),;

    public final String scopeName;
    /**
     * Each mask is a single distinct power of two, so a combined bitmask is tested by AND-ing with
     * it.
     */
    public final int scopeMask;
    public final VKScope vkScope;

    /**
     * The mask comes last as an argument but is stored last too, so argument order differs from
     * field order.
     */
    MRGSVkScope(String scopeName, VKScope vkScope, int scopeMask) {
        this.scopeName = scopeName;
        this.vkScope = vkScope;
        this.scopeMask = scopeMask;
    }
}
