package com.my.mcsocial;

/** Thrown when requested resource couldn't be found. */
public class MCSNotFoundException extends MCSocialException {

    /** Can be used as {@link #resourceName()} if resource is an user. */
    public static final String RESOURCE_USER = "user";

    private String mResource;
    private String mId;

    /**
     * The code is always -1. For ("user", "42") the message reads: 'user' with id='42' not found.
     */
    MCSNotFoundException(String resourceName, String resourceId) {
        super(-1, String.format("'%s' with id='%s' not found", resourceName, resourceId));
        mResource = resourceName;
        mId = resourceId;
    }

    /** Returns the name of requested resource, e.g. {@link #RESOURCE_USER}. */
    public String resourceName() {
        return mResource;
    }

    /** Returns the id of requested resource. */
    public String resourceId() {
        return mId;
    }
}
