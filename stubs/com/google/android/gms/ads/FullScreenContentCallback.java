// Stand-in for Google Mobile Ads' FullScreenContentCallback, under the one-letter names the app overrides
// (a(): the ad was shown, b(): the ad was dismissed). Never called here, as no interstitial ever loads.
package com.google.android.gms.ads;

public abstract class FullScreenContentCallback {

    public void a() {
    }

    public void b() {
    }

    public void onAdFailedToShowFullScreenContent(AdError error) {
    }
}
