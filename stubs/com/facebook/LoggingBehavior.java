// Stand-in for the Facebook Android SDK (com.facebook): kinds of SDK logging.
package com.facebook;

public enum LoggingBehavior {
    REQUESTS, DEVELOPER_ERRORS, INCLUDE_RAW_RESPONSES, GRAPH_API_DEBUG_WARNING, INCLUDE_ACCESS_TOKENS
}
