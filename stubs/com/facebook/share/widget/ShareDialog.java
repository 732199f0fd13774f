// Stand-in for the Facebook Android SDK (com.facebook.share.widget): the share dialog, in the Facebook app's place.
package com.facebook.share.widget;

import android.app.Activity;
import android.os.Bundle;

import com.facebook.internal.FacebookActivityRequest;
import com.facebook.share.Sharer;
import com.facebook.share.model.ShareContent;

public final class ShareDialog extends FacebookActivityRequest<Sharer.Result> {
    public static final String ACTION_SHARE = "com.facebook.stand_in.SHARE";
    private final Activity mActivity;

    public ShareDialog(Activity activity) {
        super(0xface + 1, ACTION_SHARE);
        mActivity = activity;
    }

    /**
     * Ignores the content, unlike the SDK, which checks whether some mode can show its type.
     */
    public boolean canShow(ShareContent<?, ?> content) {
        return mActivity != null;
    }

    public void show(ShareContent<?, ?> content) {
        start(mActivity, content.getParameters());
    }

    @Override
    protected Sharer.Result parseResult(Bundle data) {
        return new Sharer.Result(data.getString("postId"));
    }
}
