// Stand-in for the ads consent library's ConsentFormListener, under the names the app overrides:
// a() = the form loaded, b() = the form opened.
package com.google.ads.consent;

public abstract class ConsentFormListener {

    public void a() {
    }

    public void b() {
    }

    public void onConsentFormError(String reason) {
    }

    public void onConsentFormClosed(ConsentStatus consentStatus, Boolean userPrefersAdFree) {
    }
}
