// Stand-in for Google Mobile Ads' InitializationStatus: the result of MobileAds.initialize (no adapters here).
package com.google.android.gms.ads.initialization;

public class InitializationStatus {
}
