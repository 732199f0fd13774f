package ru.pelraro.mrgservice.vk.data;

import androidx.annotation.RestrictTo;

/**
 * The steps of a wall photo upload: the server to upload to, the uploaded file, the saved photo.
 */
@RestrictTo(RestrictTo.Scope.LIBRARY)
public class VKUploadInfo {

    public static class VKServerUploadInfo {
        public final String uploadUrl;
        public final int albumId;
        public final int userId;

        public VKServerUploadInfo(String uploadUrl, int albumId, int userId) {
            this.uploadUrl = uploadUrl;
            this.albumId = albumId;
            this.userId = userId;
        }
    }

    public static class VKFileUploadInfo {
        public final String server;
        public final String photo;
        public final String hash;

        public VKFileUploadInfo(String server, String photo, String hash) {
            this.server = server;
            this.photo = photo;
            this.hash = hash;
        }
    }

    public static class VKSaveInfo {
        private final int id;
        private final int ownerId;

        public VKSaveInfo(int id, int albumId, int ownerId) {
            this.id = id;
            this.ownerId = ownerId;
        }

        /** The photo as a wall post attachment. */
        public String getAttachment() {
            return "photo" + ownerId + "_" + id;
        }
    }
}
