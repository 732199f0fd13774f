// Stand-in for the Facebook Android SDK (com.facebook.share): result of a share.
package com.facebook.share;

public interface Sharer {
    class Result {
        private final String mPostId;

        public Result(String postId) {
            mPostId = postId;
        }

        public String getPostId() { return mPostId; }
    }
}
