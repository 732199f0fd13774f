// Stand-in for the VK Android SDK 2.x (com.vk.api.sdk): a multipart upload of files to an address the API gave.
package com.vk.api.sdk;

import android.net.Uri;

import java.util.LinkedHashMap;
import java.util.Map;

public class VKHttpPostCall {
    final String url;
    final Map<String, Uri> files;
    final Map<String, String> fileNames;
    final long timeoutMs;
    final int retryCount;

    private VKHttpPostCall(Builder builder) {
        url = builder.url;
        files = builder.files;
        fileNames = builder.fileNames;
        timeoutMs = builder.timeoutMs;
        retryCount = builder.retryCount;
    }

    public static class Builder {
        private String url;
        private final Map<String, Uri> files = new LinkedHashMap<String, Uri>();
        private final Map<String, String> fileNames = new LinkedHashMap<String, String>();
        private long timeoutMs;
        private int retryCount;

        public Builder url(String url) {
            this.url = url;
            return this;
        }

        public Builder args(String name, Uri file, String fileName) {
            files.put(name, file);
            fileNames.put(name, fileName);
            return this;
        }

        public Builder timeout(long timeoutMs) {
            this.timeoutMs = timeoutMs;
            return this;
        }

        public Builder retryCount(int retryCount) {
            this.retryCount = retryCount;
            return this;
        }

        public VKHttpPostCall build() {
            return new VKHttpPostCall(this);
        }
    }
}
