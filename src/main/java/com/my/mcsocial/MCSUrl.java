/*
 * Collects query parameters in insertion order, keeping duplicates and raw values, and encodes
 * them only when build() is called. getAllParams() returns a copy, so changes to that list do not
 * alter the URL.
 */
package com.my.mcsocial;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

/**
 * Url with query parameters; values are kept raw and encoded by build()
 *
 * */
class MCSUrl {
    static class Parameter {
        final String name;
        final String value;

        Parameter(String name, String value) {
            this.name = name;
            this.value = value;
        }
    }

    private final String mBaseUrl;
    private final List<Parameter> mParams = new ArrayList<Parameter>();

    MCSUrl(String baseUrl) {
        mBaseUrl = baseUrl;
    }

    MCSUrl addParam(String name, String value) {
        mParams.add(new Parameter(name, value));
        return this;
    }

    List<Parameter> getAllParams() {
        return new ArrayList<Parameter>(mParams);
    }

    String build() {
        StringBuilder url = new StringBuilder(mBaseUrl);
        // The first parameter is joined with '?' unless the base already has a query, in which
        // case '&' is used. Every parameter after that uses '&'.
        char separator = mBaseUrl.indexOf('?') < 0 ? '?' : '&';
        try {
            for (Parameter p : mParams) {
                url.append(separator).append(URLEncoder.encode(p.name, "UTF-8"))
                   .append('=').append(p.value == null ? "" : URLEncoder.encode(p.value, "UTF-8"));
                separator = '&';
            }
        } catch (UnsupportedEncodingException e) {
            // UTF-8 is a charset every Java platform must support, so this exception is only a
            // wrapper and is not expected to be thrown.
            throw new IllegalStateException(e);
        }
        return url.toString();
    }
}
