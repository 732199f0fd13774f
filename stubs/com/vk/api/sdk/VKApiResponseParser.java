// Stand-in for the VK Android SDK 2.x (com.vk.api.sdk): reads an answer's text.
package com.vk.api.sdk;

import com.vk.api.sdk.exceptions.VKApiException;

public interface VKApiResponseParser<T> {
    T parse(String response) throws VKApiException;
}
