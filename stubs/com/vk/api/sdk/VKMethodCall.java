// Stand-in for the VK Android SDK 2.x (com.vk.api.sdk): a call of an API method.
package com.vk.api.sdk;

import java.util.LinkedHashMap;
import java.util.Map;

public class VKMethodCall {
    final String method;
    final String version;
    final Map<String, String> args;

    private VKMethodCall(Builder builder) {
        method = builder.method;
        version = builder.version;
        args = new LinkedHashMap<String, String>(builder.args);
    }

    public static class Builder {
        private String method;
        private String version;
        private final Map<String, String> args = new LinkedHashMap<String, String>();

        public Builder method(String method) {
            this.method = method;
            return this;
        }

        public Builder args(String name, Object value) {
            args.put(name, String.valueOf(value));
            return this;
        }

        public Builder version(String version) {
            this.version = version;
            return this;
        }

        public VKMethodCall build() {
            return new VKMethodCall(this);
        }
    }
}
