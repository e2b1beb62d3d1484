// Stand-in for the ads consent library's ConsentInformation: answers at once, on the caller's thread, so the
// start screen does not wait. With no consent server it knows no location, and reports the request as coming
// from outside the EEA (f() is false), so no consent form is needed.
package com.google.ads.consent;

import android.content.Context;

public class ConsentInformation {

    private static ConsentInformation instance;

    private ConsentStatus consentStatus = ConsentStatus.UNKNOWN;

    private ConsentInformation() {
    }

    public static synchronized ConsentInformation getInstance(Context context) {
        if (instance == null) instance = new ConsentInformation();
        return instance;
    }

    public void requestConsentInfoUpdate(String[] publisherIds, ConsentInfoUpdateListener listener) {
        if (publisherIds == null || publisherIds.length == 0) {
            listener.onFailedToUpdateConsentInfo("No publisher ids given");
            return;
        }
        listener.onConsentInfoUpdated(consentStatus);
    }

    /** isRequestLocationInEeaOrUnknown: false, see the top of this file. */
    public boolean f() {
        return false;
    }

    void setConsentStatus(ConsentStatus status) {
        consentStatus = status;
    }
}
