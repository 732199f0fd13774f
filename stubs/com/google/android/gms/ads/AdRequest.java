// Stand-in for the Google Mobile Ads SDK (AdMob): only its presence counts; it reads the CCPA string from preferences.
package com.google.android.gms.ads;

public class AdRequest {
}
