// Stand-in for the Facebook Android SDK (com.facebook.share.widget): the app invite dialog, in the Facebook app's place.
package com.facebook.share.widget;

import android.app.Activity;
import android.os.Bundle;

import com.facebook.internal.FacebookActivityRequest;
import com.facebook.share.model.AppInviteContent;

public final class AppInviteDialog extends FacebookActivityRequest<AppInviteDialog.Result> {
    public static final String ACTION_APP_INVITE = "com.facebook.stand_in.APP_INVITE";
    private final Activity mActivity;

    public static final class Result {
        private final Bundle mData;

        Result(Bundle data) {
            mData = data;
        }

        public Bundle getData() { return mData; }
    }

    public AppInviteDialog(Activity activity) {
        super(0xface + 3, ACTION_APP_INVITE);
        mActivity = activity;
    }

    public void show(AppInviteContent content) {
        start(mActivity, content.getParameters());
    }

    @Override
    protected Result parseResult(Bundle data) {
        return new Result(data);
    }
}
