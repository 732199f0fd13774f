/*
 * Adapts Odnoklassniki calls to MCSMailRuQueue. Each OkOperation is wrapped in an Operation that
 * is bound to this queue's Odnoklassniki instance. The two overrides tell the base queue how an
 * expired session looks in an OK response and how to refresh it.
 */
package com.my.mcsocial;

import android.content.Context;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

import ru.ok.android.sdk.Odnoklassniki;

/**
 * MCSMailRuQueue for Odnoklassniki: operations get the OK api, and an expired session (error 102)
 * is refreshed through the OK SDK before the one retry
 */
class MCSOkQueue extends MCSMailRuQueue {

    private final Odnoklassniki mApi;
    private final Context mContext;

    public interface OkOperation {
        String execute(Odnoklassniki okApi) throws IOException;

        void onSuccess(JSONObject response) throws JSONException;

        void onError(MCSocialException error);
    }

    MCSOkQueue(Odnoklassniki api, Context context) {
        mApi = api;
        mContext = context;
    }

    /**
     * The wrapper only forwards calls. It adds no handling of its own beyond passing mApi into
     * execute.
     */
    public void add(final OkOperation operation) {
        add(new Operation() {
            @Override
            public String execute() throws IOException {
                return operation.execute(mApi);
            }

            @Override
            public void onError(MCSocialException exc) {
                operation.onError(exc);
            }

            @Override
            public void onSuccess(JSONObject response) throws JSONException {
                operation.onSuccess(response);
            }
        });
    }

    @Override
    boolean isTokenExpired(JSONObject result) {
        // optInt returns 0 when error_code is absent, so a successful response never counts as
        // expired.
        return result.optInt("error_code") == 102;
    }

    @Override
    void refreshToken() {
        // The refresh goes through the SDK with the context stored at construction.
        mApi.refreshToken(mContext);
    }
}
