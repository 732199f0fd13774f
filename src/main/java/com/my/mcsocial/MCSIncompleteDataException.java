package com.my.mcsocial;

/** Thrown when a field that the call needs is not set. */
public class MCSIncompleteDataException extends MCSocialException {
    MCSIncompleteDataException(String className, String fieldName) {
        super(-4, String.format("'%s' of %s is missing", fieldName, className));
    }
}
