// Stand-in for the Facebook Android SDK (com.facebook): HTTP method of a Graph request.
package com.facebook;

public enum HttpMethod {
    GET, POST, DELETE
}
