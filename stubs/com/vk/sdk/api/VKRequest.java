// Stand-in for the old VK Android SDK (com.vk:androidsdk 1.6, com.vk.sdk): an API request. It never reaches VK: it fails as
// unreachable unless a test's own call sets what VK would answer. Listeners hear the outcome on the main thread.
package com.vk.sdk.api;

import android.os.Handler;
import android.os.Looper;

import com.vk.sdk.api.model.VKList;

import org.json.JSONException;
import org.json.JSONObject;

public class VKRequest {

    /** What the VK service answers to a method with its parameters: the JSON text of the whole reply */
    public interface Service {
        String answer(String method, VKParameters params);
    }

    private static Service sService;

    /** Set by a test: what VK answers to requests (null: no connection) */
    public static void answerRequests(Service service) {
        sService = service;
    }

    public abstract static class VKRequestListener {
        public void onComplete(VKResponse response) {
        }

        public void onError(VKError error) {
        }
    }

    public final String methodName;
    public final VKParameters params;
    public boolean useSystemLanguage;
    private final Class<? extends VKList<?>> mModelClass;

    public VKRequest(String method) {
        this(method, new VKParameters());
    }

    public VKRequest(String method, VKParameters parameters) {
        this(method, parameters, null);
    }

    public VKRequest(String method, VKParameters parameters, Class<? extends VKList<?>> modelClass) {
        methodName = method;
        params = parameters;
        mModelClass = modelClass;
    }

    public void executeWithListener(final VKRequestListener listener) {
        final VKResponse response = new VKResponse();
        VKError error = null;
        try {
            if (sService == null) throw new java.io.IOException("VK is not reachable");
            response.json = new JSONObject(sService.answer(methodName, params));
            JSONObject apiError = response.json.optJSONObject("error");
            if (apiError != null) {
                error = new VKError(VKError.VK_API_ERROR);
                error.apiError = new VKError(apiError.getInt("error_code"));
                error.apiError.errorMessage = apiError.optString("error_msg");
            } else if (mModelClass != null) {
                VKList<?> model = mModelClass.newInstance();
                model.parse(response.json.getJSONArray("response"));
                response.parsedModel = model;
            }
        } catch (Exception e) {
            error = new VKError(VKError.VK_REQUEST_HTTP_FAILED);
            error.httpError = e;
            error.errorMessage = e.getMessage();
        }
        final VKError result = error;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (result == null) listener.onComplete(response);
                else listener.onError(result);
            }
        });
    }
}
