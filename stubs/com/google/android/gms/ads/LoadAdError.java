// Stand-in for Google Mobile Ads' LoadAdError: the reason an ad did not load (here always "no fill").
package com.google.android.gms.ads;

public class LoadAdError extends AdError {

    /** Code 3 is "no fill": the request was fine but no ad came back. */
    static final int NO_FILL = 3;

    public LoadAdError(int code, String message) {
        super(code, message);
    }

    public static LoadAdError noFill() {
        return new LoadAdError(NO_FILL, "No ad: ads are not served in this build.");
    }
}
