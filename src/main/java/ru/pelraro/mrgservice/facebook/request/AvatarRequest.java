package ru.pelraro.mrgservice.facebook.request;

import java.util.Locale;

import ru.pelraro.mrgservice.vk.requests.RqAvatar;

/**
 * A Facebook user's picture from the Graph API, as a Bitmap.
 */
public class AvatarRequest extends RqAvatar {
    public AvatarRequest(String userId) {
        super(GraphRequest.GRAPH_URL + userId + "/picture?type=large");
    }

    public AvatarRequest(String userId, int width, int height) {
        super(GraphRequest.GRAPH_URL + userId + String.format(Locale.US, "/picture?width=%d&height=%d", width, height));
    }
}
