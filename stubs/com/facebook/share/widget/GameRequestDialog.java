// Stand-in for the Facebook Android SDK (com.facebook.share.widget): the game request dialog, in the Facebook app's place.
package com.facebook.share.widget;

import android.app.Activity;
import android.os.Bundle;

import com.facebook.internal.FacebookActivityRequest;
import com.facebook.share.model.GameRequestContent;

import java.util.ArrayList;
import java.util.List;

public final class GameRequestDialog extends FacebookActivityRequest<GameRequestDialog.Result> {
    public static final String ACTION_GAME_REQUEST = "com.facebook.stand_in.GAME_REQUEST";
    private final Activity mActivity;

    public static final class Result {
        private final String mRequestId;
        private final List<String> mRecipients;

        Result(String requestId, List<String> recipients) {
            mRequestId = requestId;
            mRecipients = recipients;
        }

        public String getRequestId() { return mRequestId; }

        public List<String> getRequestRecipients() { return mRecipients; }
    }

    public GameRequestDialog(Activity activity) {
        super(0xface + 2, ACTION_GAME_REQUEST);
        mActivity = activity;
    }

    public void show(GameRequestContent content) {
        start(mActivity, content.getParameters());
    }

    @Override
    protected Result parseResult(Bundle data) {
        List<String> recipients = new ArrayList<String>();
        for (String id; (id = data.getString("to[" + recipients.size() + "]")) != null; ) recipients.add(id);
        return new Result(data.getString("request"), recipients);
    }
}
