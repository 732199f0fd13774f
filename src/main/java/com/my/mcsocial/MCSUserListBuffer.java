/*
 * Gathers the users of a request split into a known number of parts and reports once through the
 * UI-thread helper. It reports success with every user after the last part, or the first error.
 * addUsers and onError are synchronized and share mReported, so once a report is made, later parts
 * and errors are dropped.
 */
package com.my.mcsocial;

import java.util.ArrayList;
import java.util.List;

/**
 * Collects the users that a request split in parts returns, then reports them all once, or the first error
 *
 * */
class MCSUserListBuffer {
    private final int mPartsCount;
    private final MCSocial.UserListCallback mCallback;
    private final MCSUiThreadHelper mUiThread;
    private final List<MCSUser> mUsers = new ArrayList<MCSUser>();
    private int mPartsDone;
    private boolean mReported;

    MCSUserListBuffer(int partsCount, MCSocial.UserListCallback callback, MCSUiThreadHelper uiThread) {
        mPartsCount = partsCount;
        mCallback = callback;
        mUiThread = uiThread;
        // With zero parts nothing would ever arrive, so success with an empty list is reported at
        // once.
        if (partsCount == 0) report();
    }

    synchronized void addUsers(List<MCSUser> part) {
        if (mReported) return;
        mUsers.addAll(part);
        if (++mPartsDone == mPartsCount) report();
    }

    synchronized void onError(MCSocialException e) {
        if (mReported) return;
        mReported = true;
        mUiThread.invokeUserListError(mCallback, e);
    }

    private void report() {
        mReported = true;
        mUiThread.invokeUserListSuccess(mCallback, mUsers);
    }
}
