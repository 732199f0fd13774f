// Stand-in for the Facebook Android SDK (com.facebook.share.model): content of the share dialog.
package com.facebook.share.model;

public abstract class ShareContent<P extends ShareContent, E> extends ShareModel {
}
