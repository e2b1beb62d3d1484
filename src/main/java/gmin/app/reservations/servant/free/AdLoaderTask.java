/*
 * Loads a banner ad and an interstitial ad for an activity, and shows the interstitial when asked.
 * doInBackground only posts the real work to the supplied Handler, so MobileAds setup and both ad
 * loads run on that handler's looper, and the task returns 1 before any ad has arrived. The loaded
 * interstitial lives in a field that the load callback sets, the full-screen callback clears and
 * showInterstitial reads. Both the load and the show also need a nonzero long stored under
 * R.string.FCMRC_CMTX_7118 in the package-named preferences.
 */
package gmin.app.reservations.servant.free;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;
import android.widget.LinearLayout;

import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;

import gmin.app.lib.modcsappcommon.AppCommon;

public class AdLoaderTask extends AsyncTask<Object, Object, Integer> {

    Activity activity;
    Handler handler;
    final String adUnitId = "ca-app-pub-0000000000000000/0000000000";
    LinearLayout contentLayoutA = null;
    LinearLayout contentLayoutB = null;
    /**
     * Switches adEnabled from Handler messages whose arg1 is 0 or 1.
     */
    Handler.Callback messageCallback;
    /**
     * Null until an interstitial load succeeds, and null again after a failed load or after the
     * full-screen callback a().
     */
    private InterstitialAd interstitialAd;
    private AdView adView;

    private boolean adEnabled;
    private boolean loaded = false;


    public AdLoaderTask(Activity myActivity, Handler myHandler, AdView adV) {
        messageCallback = new Handler.Callback() {
            @Override
            public boolean handleMessage(Message msg) {
                // arg1 0 turns ads off and 1 turns them on; any other value leaves the flag as it
                // is. Returning false lets the Handler run its own handleMessage as well.
                if (msg == null)
                    return false;
                if (msg.arg1 == 0)
                    adEnabled = false;
                else if (msg.arg1 == 1)
                    adEnabled = true;
                if (adEnabled) {
                }
                return false;
            }
        };

        // A new task starts with ads enabled.
        adEnabled = true;
        activity = myActivity;
        adView = adV;
        interstitialAd = null;
        handler = myHandler;
        // findViewById returns null when the activity's layout lacks these ids, so the activity
        // must set its content view before it builds this task.
        contentLayoutA = activity.findViewById(R.id.content_A_ll);
        contentLayoutB = activity.findViewById(R.id.content_B_ll);
    }

    @Override
    protected void onPreExecute() {
    }

    protected Integer loadAds(final Object... objects) {
        // Posting moves every ad SDK call off the AsyncTask worker thread onto the handler's
        // looper. The method then returns 1 at once, so the result says nothing about whether any
        // ad loaded.
        handler.post(new Runnable() {
            @Override
            public void run() {
                MobileAds.initialize(activity,
                        new OnInitializationCompleteListener() {
                            @Override
                            public void onInitializationComplete(InitializationStatus initializationStatus) {
                            }
                        });

                AdConsentManager adConsentManager = new AdConsentManager();
                AppCommon.init(activity);

                // The banner step runs only when an AdView was passed in; with null, control goes
                // straight to the interstitial step.
                if (adView != null) {
                    adView.setAdListener(new AdListener() {
                        @Override
                        public void a() {
                            super.a();
                        }

                        @Override
                        public void onAdFailedToLoad(LoadAdError loadAdError) {
                            super.onAdFailedToLoad(loadAdError);
                        }

                        @Override
                        public void b() {
                            super.b();
                        }

                        @Override
                        public void d() {
                            super.d();
                        }

                        @Override
                        protected void finalize() throws Throwable {
                            super.finalize();
                        }
                    });
                    try {
                        // A null request skips the banner load. Exceptions from building or
                        // loading are swallowed, so the interstitial step below still runs.
                        AdRequest adRequest = adConsentManager.buildAdRequest(activity);
                        if (adRequest != null)
                            adView.loadAd(adRequest);
                    } catch (Exception ea) {
                    }
                }

                try {
                    // A second request is built for the interstitial. The stored gap is 0 when the
                    // key is missing, and 0 blocks the load, so without a stored value no
                    // interstitial is ever fetched.
                    AdRequest adRequest = adConsentManager.buildAdRequest(activity);
                    SharedPreferences sp = activity.getSharedPreferences(activity.getPackageName(), Context.MODE_PRIVATE);
                    long adGap = sp.getLong(activity.getString(R.string.FCMRC_CMTX_7118), 0);
                    if (adRequest != null && adGap != 0) {
                        InterstitialAd.load(activity,
                                adUnitId, adRequest,
                                new InterstitialAdLoadCallback() {
                                    @Override
                                    public void onAdLoaded(InterstitialAd ad) {
                                        // Until this callback stores the ad, showInterstitial
                                        // returns 1.
                                        interstitialAd = ad;
                                        interstitialAd.setFullScreenContentCallback(new FullScreenContentCallback() {
                                            @Override
                                            public void a() {
                                                // Clearing the field makes showInterstitial return 1
                                                // until another load stores a new ad.
                                                interstitialAd = null;
                                            }

                                            @Override
                                            public void onAdFailedToShowFullScreenContent(AdError aderr) {
                                                // Called when fullscreen content failed to show.
                                            }


                                            @Override
                                            public void b() {
                                                // b() posts activity.finish() 600 ms later on the
                                                // same handler, so the host activity closes after
                                                // this callback; a null activity skips it.
                                                if (activity == null)
                                                    return;
                                                try {
                                                    handler.postDelayed(new Runnable() {
                                                        @Override
                                                        public void run() {
                                                            activity.finish();
                                                        }
                                                    }, 600);
                                                } catch (Exception ea) {
                                                }
                                            }
                                        });
                                    }

                                    @Override
                                    public void onAdFailedToLoad(LoadAdError loadAdError) {
                                        interstitialAd = null;
                                    }
                                });
                    }
                } catch (Exception ea) {
                }
            }
        });

        return 1;
    }

    public void disableAds() {
        // Only clears the flag; an ad that is already loaded or showing is not touched.
        adEnabled = false;
    }

    public void enableAds() {
        adEnabled = true;
        // Sets the flag, then hands messageCallback to RemoteConfigHelper.fetchConfig.
        new RemoteConfigHelper().fetchConfig(activity, messageCallback);
    }

    public int showInterstitial() {
        // Returns 0 only when show was called. It returns 1 when there is no ad, no activity, a
        // stored gap of 0, or an exception. For example, a loaded ad with a stored gap of 30 is
        // shown and gives 0, while the same ad with gap 0 gives 1.
        int rval = 1;
        if(interstitialAd != null && activity != null) {
            try {
                SharedPreferences sp = activity.getSharedPreferences(activity.getPackageName(), Context.MODE_PRIVATE);
                // The gap is read again on each call, so a changed preference takes effect without
                // reloading the ad.
                long adGap = sp.getLong(activity.getString(R.string.FCMRC_CMTX_7118), 0);
                if (adGap != 0) {
                    interstitialAd.show(activity);
                    rval=0;
                }
            }
            catch(Exception ea) {
            }
        }
        return rval;
    }

    @Override
    protected Integer doInBackground(Object... objects) {

        return loadAds(objects);
    }
}
