/*
 * Downloads an avatar image from a URL and decodes it into a bitmap off the calling thread. The
 * request runs on a background task, returns either a bitmap or an error as a pair, and the
 * callback is then invoked from that background task with exactly one of onSuccess or onError.
 */
package ru.pelraro.mrgservice.vk.requests;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.ByteArrayOutputStream;

import ru.pelraro.mrgservice.MRGSDevice;
import ru.pelraro.mrgservice.MRGSError;
import ru.pelraro.mrgservice.MRGSRestClient;
import ru.pelraro.mrgservice.MRGSThreadUtil;
import ru.pelraro.mrgservice.authentication.MRGSAvatarCallback;
import ru.pelraro.mrgservice.utils.MRGSPair;

public class RqAvatar {

    private final String path;

    public RqAvatar(String path) {
        this.path = path;
    }

    public void execute(final MRGSAvatarCallback callback) {
        MRGSThreadUtil.invokeInBackground(new Runnable() {
            @Override
            public void run() {
                MRGSPair<Bitmap, MRGSError> bitmapResult = executeRequest();
                // An error in the pair takes precedence over any bitmap.
                if (bitmapResult.second != null) {
                    callback.onError(bitmapResult.second);
                } else if (bitmapResult.first != null){
                    callback.onSuccess(bitmapResult.first);
                } else {
                    callback.onError(new MRGSError(-1, "Can not decode response"));
                }

            }
        });
    }


    private MRGSPair<Bitmap, MRGSError> executeRequest() {
        // A reachability of zero or less short-circuits with error code 57 before any network
        // work.
        if (MRGSDevice.instance().getReachability() <= 0) {
            return new MRGSPair<>(null, new MRGSError(57, "No connection"));
        }

        ByteArrayOutputStream stream;

        try {
            stream = new ByteArrayOutputStream();
            final MRGSRestClient request = createRequest();
            // The response body is collected in memory so it can be decoded as a whole.
            request.setOutputStream(stream);
            request.Execute(MRGSRestClient.RequestMethod.GET);

            // Only HTTP 200 is decoded; any other status becomes an error carrying that status
            // code and the client's message.
            if (request.getResponseCode() == 200) {
                byte[] byteArray = stream.toByteArray();
                // Decoding returns null for bytes that are not a supported image, which is turned
                // into a decode error.
                Bitmap bitmap = BitmapFactory.decodeByteArray(byteArray, 0, byteArray.length);
                if (bitmap != null) {
                    return new MRGSPair<>(bitmap, null);
                } else {
                    return new MRGSPair<>(null, new MRGSError(-1, "Can not decode bitmap"));
                }
            } else {
                return new MRGSPair<>(null, new MRGSError(request.getResponseCode(),
                        request.getErrorMessage()));
            }
        } catch (Throwable err) {
            return new MRGSPair<>(null, new MRGSError(-1, err.getMessage()));
        }
    }


    private MRGSRestClient createRequest() {
        MRGSRestClient request = new MRGSRestClient(path);
        // Both connection and read timeouts are five seconds, given in milliseconds.
        request.setConnectionTimeout(5 * 1000);
        request.setSocketTimeout(5 * 1000);
        return request;
    }

}
