// Stand-in for Google Mobile Ads' AdListener: the banner callbacks, under the one-letter names the app overrides
// (a(), b(), d() are three of the opened/closed/loaded/clicked callbacks; the stand-in never calls them, as it
// loads no ad). Only onAdFailedToLoad is ever called.
package com.google.android.gms.ads;

public abstract class AdListener {

    public void a() {
    }

    public void b() {
    }

    public void d() {
    }

    public void onAdFailedToLoad(LoadAdError error) {
    }
}
