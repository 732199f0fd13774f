// Stand-in for the VK Android SDK 2.x (com.vk.api.sdk.requests): one API method with its parameters, whose answer
// the subclass reads as JSON.
package com.vk.api.sdk.requests;

import com.vk.api.sdk.VKApiManager;
import com.vk.api.sdk.VKApiResponseParser;
import com.vk.api.sdk.VKMethodCall;
import com.vk.api.sdk.exceptions.VKApiException;
import com.vk.api.sdk.exceptions.VKApiIllegalResponseException;
import com.vk.api.sdk.internal.ApiCommand;

import org.json.JSONObject;

import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;

public abstract class VKRequest<T> extends ApiCommand<T> implements VKApiResponseParser<T> {
    private final String method;
    private final Map<String, Object> params = new LinkedHashMap<String, Object>();

    public VKRequest(String method) {
        this.method = method;
    }

    public void addParam(String name, int value) {
        params.put(name, value);
    }

    public void addParam(String name, String value) {
        params.put(name, value);
    }

    @Override
    protected T onExecute(VKApiManager manager) throws InterruptedException, IOException, VKApiException {
        VKMethodCall.Builder call = new VKMethodCall.Builder().method(method).version(manager.getConfig().getVersion());
        for (Map.Entry<String, Object> param : params.entrySet()) call.args(param.getKey(), param.getValue());
        return manager.execute(call.build(), this);
    }

    @Override
    public T parse(String response) throws VKApiException {
        try {
            return parse(new JSONObject(response));
        } catch (Exception e) {
            throw new VKApiIllegalResponseException(e);
        }
    }

    /**
     * This is abstract here, so every subclass must supply it, whereas the real SDK's default
     * returns the JSON object itself.
     */
    public abstract T parse(JSONObject response) throws Exception;
}
