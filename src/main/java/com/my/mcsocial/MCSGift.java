/*
 * Collects a gift request's title, message, object ID and recipient user IDs; requestId has no
 * public setter, so only package code can write it.
 */
package com.my.mcsocial;

import java.util.ArrayList;
import java.util.List;

/**
 * Gift information
 *
 * */

public class MCSGift {
    String requestId;

    String message;
    String title;
    String objectId;

    List<String> userList;

    public void setMessage(String message) {
        this.message = message;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setObjectId(String objectId) {
        this.objectId = objectId;
    }

    public void toUsers(List<String> users) {
        // Stores the caller's list itself, so a later addUser appends to that same list.
        userList = users;
    }

    public void addUser(String user) {
        // Created on first add, so userList stays null when no recipient is given.
        if(userList == null) userList = new ArrayList<String>();
        userList.add(user);
    }

    public String getRequestId() {
        return requestId;
    }

    @Override
    public String toString() {
        return "MCSGift{" +
                ", requestId='" + requestId + '\'' +
                ", objectId=" + objectId +
                ", message=" + message +
                ", title=" + title +
                ", userList=" + userList +
                '}';
    }
}
