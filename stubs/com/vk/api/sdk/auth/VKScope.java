// Stand-in for the VK Android SDK 2.x (com.vk.api.sdk.auth): the access rights a sign-in asks for.
package com.vk.api.sdk.auth;

public enum VKScope {
    NOTIFY, FRIENDS, PHOTOS, AUDIO, VIDEO, STORIES, PAGES, STATUS, NOTES, MESSAGES, WALL, ADS, OFFLINE, DOCS, GROUPS,
    NOTIFICATIONS, STATS, EMAIL, MARKET
}
