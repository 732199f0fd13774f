/*
 * Publishes a post on a VK wall, uploading any photos first so they can be attached. Photo
 * handling runs in order: one call fetches the wall upload server, then each photo is posted to
 * that server and saved as a wall photo, and the saved attachment strings are joined into the
 * post. The commands run one after another inside onExecute, and any exception at any step aborts
 * the command before wall.post is sent.
 */
package ru.pelraro.mrgservice.vk.requests;

import android.net.Uri;

import com.vk.api.sdk.VKApiManager;
import com.vk.api.sdk.VKApiResponseParser;
import com.vk.api.sdk.VKHttpPostCall;
import com.vk.api.sdk.VKMethodCall;
import com.vk.api.sdk.exceptions.VKApiException;
import com.vk.api.sdk.exceptions.VKApiIllegalResponseException;
import com.vk.api.sdk.internal.ApiCommand;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.jetbrains.annotations.NotNull;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import ru.pelraro.mrgservice.utils.MRGSStringUtils;
import ru.pelraro.mrgservice.vk.MRGSVK;
import ru.pelraro.mrgservice.vk.data.VKUploadInfo;

public class RqPostOnWall extends ApiCommand<Integer> {

    /**
     * Retries for each photo upload POST only, not for the API method calls.
     */
    private static final int RETRY_COUNT = 3;

    private final MRGSVK.MRGSVKPostOnWall post;

    public RqPostOnWall(MRGSVK.MRGSVKPostOnWall post){
        this.post = post;
    }

    @Override
    protected Integer onExecute(@NotNull VKApiManager manager) throws InterruptedException, IOException, VKApiException {
        // friends_only is always sent, as 1 or 0, while the other arguments are added only when
        // present.
        VKMethodCall.Builder callBuilder = new VKMethodCall.Builder()
                .method("wall.post")
                .args("friends_only", post.isFriendsOnly() ? 1 : 0)
                .version(manager.getConfig().getVersion());

        if (!MRGSStringUtils.isEmpty(post.getMessage())) {
            callBuilder.args("message", post.getMessage());
        }

        if (!MRGSStringUtils.isEmpty(post.getUserId())) {
            // A user id that is not a decimal integer throws NumberFormatException and aborts the
            // post.
            callBuilder.args("owner_id", Integer.parseInt(post.getUserId()));
        }

        if (post.getPhotoUris() != null &&
            !post.getPhotoUris().isEmpty()) {

            // One upload server is fetched once and shared by every photo in this post.
            VKUploadInfo.VKServerUploadInfo serverInfo = getServerUploadInfo(manager);
            List<String> attachments = new ArrayList<>(post.getPhotoUris().size());
            // Photos are uploaded one at a time, and attachment order follows the photo list
            // order.
            for (String photoUri : post.getPhotoUris()) {
                attachments.add(uploadPhoto(photoUri, serverInfo, manager));
            }

            // Attachments are sent as one comma-separated string, such as two saved photos giving
            // "a,b".
            callBuilder.args("attachments", MRGSStringUtils.join(attachments, ","));
        }

        // Returns the new post id, or -1 if the response object has no post_id.
        return manager.execute(callBuilder.build(), new ResponseApiParser());
    }

    private VKUploadInfo.VKServerUploadInfo getServerUploadInfo(VKApiManager manager)
            throws InterruptedException, IOException, VKApiException {

        VKMethodCall getWallUploadServerCall = new VKMethodCall.Builder()
                .method("photos.getWallUploadServer")
                .version(manager.getConfig().getVersion())
                .build();

        return manager.execute(getWallUploadServerCall, new ServerUploadInfoParser());
    }

    private String uploadPhoto(String uri, VKUploadInfo.VKServerUploadInfo serverInfo, VKApiManager manager)
            throws InterruptedException, IOException, VKApiException {

        VKHttpPostCall uploadCall = new VKHttpPostCall.Builder()
                .url(serverInfo.uploadUrl)
                .args("photo", Uri.parse(uri), "image.jpg")
                .timeout(TimeUnit.MINUTES.toMillis(5))
                .retryCount(RETRY_COUNT)
                .build();

        // The upload server reply is parsed by its own parser because it is not wrapped in a
        // response object.
        VKUploadInfo.VKFileUploadInfo fileInfo = manager.execute(uploadCall, null, new FileUploadInfoParser());

        // server, photo and hash from the upload must be passed back unchanged for the save to
        // accept the file.
        VKMethodCall saveCall = new VKMethodCall.Builder()
                .method("photos.saveWallPhoto")
                .args("server", fileInfo.server)
                .args("photo", fileInfo.photo)
                .args("hash", fileInfo.hash)
                .version(manager.getConfig().getVersion())
                .build();
        VKUploadInfo.VKSaveInfo saveInfo = manager.execute(saveCall, new SaveInfoParser());

        return saveInfo.getAttachment();
    }

    /**
     * Reads post_id from the wall.post response; malformed JSON or a missing response object
     * becomes an illegal-response exception.
     */
    private static class ResponseApiParser implements VKApiResponseParser<Integer> {

        @Override
        public Integer parse(String response) throws VKApiException {
            try {
                JSONObject obj = new JSONObject(response);
                JSONObject responseObj = obj.getJSONObject("response");
                return responseObj.optInt("post_id", -1);
            } catch (JSONException e) {
                throw new VKApiIllegalResponseException(e);
            }
        }
    }

    /**
     * Requires upload_url, album_id and user_id; any one missing fails the post.
     */
    private static class ServerUploadInfoParser implements VKApiResponseParser<VKUploadInfo.VKServerUploadInfo> {

        @Override
        public VKUploadInfo.VKServerUploadInfo parse(String response) throws VKApiException {
            try {
                JSONObject obj = new JSONObject(response);
                JSONObject object = obj.getJSONObject("response");
                return new VKUploadInfo.VKServerUploadInfo(object.getString("upload_url"),
                        object.getInt("album_id"),
                        object.getInt("user_id"));
            } catch (JSONException e) {
                throw new VKApiIllegalResponseException(e);
            }
        }
    }

    /**
     * Reads server, photo and hash from the top level of the upload reply.
     */
    private static class FileUploadInfoParser implements VKApiResponseParser<VKUploadInfo.VKFileUploadInfo> {

        @Override
        public VKUploadInfo.VKFileUploadInfo parse(String response) throws VKApiException {
            try {
                JSONObject obj = new JSONObject(response);
                return new VKUploadInfo.VKFileUploadInfo(obj.getString("server"),
                        obj.getString("photo"),
                        obj.getString("hash"));
            } catch (JSONException e) {
                throw new VKApiIllegalResponseException(e);
            }
        }
    }

    private static class SaveInfoParser implements VKApiResponseParser<VKUploadInfo.VKSaveInfo> {

        @Override
        public VKUploadInfo.VKSaveInfo parse(String response) throws VKApiException {
            try {
                JSONArray arr = new JSONObject(response).getJSONArray("response");
                // Only the first saved photo in the array is used, since each save call carries a
                // single photo.
                JSONObject obj = arr.getJSONObject(0);
                return new VKUploadInfo.VKSaveInfo(obj.getInt("id"),
                        obj.getInt("album_id"),
                        obj.getInt("owner_id"));
            } catch (JSONException e) {
                throw new VKApiIllegalResponseException(e);
            }
        }
    }
}
