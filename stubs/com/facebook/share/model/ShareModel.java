// Stand-in for the Facebook Android SDK (com.facebook.share.model): content whose parameters a dialog sends.
package com.facebook.share.model;

import android.os.Bundle;

public abstract class ShareModel {
    final Bundle mParameters = new Bundle();

    public Bundle getParameters() { return new Bundle(mParameters); }
}
