// Stand-in for the Mintegral SDK: keeps the "do not track" status it is told.
package com.mintegral.msdk;

public class MIntegralSDK {
    private Boolean doNotTrack;

    public void setDoNotTrackStatus(boolean doNotTrack) {
        this.doNotTrack = doNotTrack;
    }

    /** What the app told it last (null: nothing). */
    public Boolean doNotTrackStatus() {
        return doNotTrack;
    }
}
