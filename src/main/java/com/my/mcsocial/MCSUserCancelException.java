package com.my.mcsocial;

/** Thrown when the user cancelled the operation. */
public class MCSUserCancelException extends MCSocialException {
    MCSUserCancelException() {
        this(null);
    }

    MCSUserCancelException(Exception reason) {
        super(-3, "cancelled by user", reason);
    }
}
