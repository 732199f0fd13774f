package com.my.mcsocial;

/** Thrown when a call needs a logged in user. */
public class MCSNotLoggedInException extends MCSocialException {
    MCSNotLoggedInException() {
        super(-2, "user is not logged in");
    }
}
