// Stand-in for the ads consent library's ConsentForm: it has no page to show. load() (a) reports the form loaded,
// show() (b) reports it opened and at once closed with the non-personalized choice; isShowing() (c) is false.
package com.google.ads.consent;

import android.content.Context;

import java.net.URL;

public class ConsentForm {

    private final Context context;
    private final ConsentFormListener listener;
    private final boolean personalizedOption;
    private final boolean nonPersonalizedOption;
    private boolean loaded;

    private ConsentForm(Builder builder) {
        context = builder.context;
        listener = builder.listener;
        personalizedOption = builder.personalizedOption;
        nonPersonalizedOption = builder.nonPersonalizedOption;
    }

    /** load() */
    public void a() {
        loaded = true;
        listener.a();
    }

    /** show() */
    public void b() {
        if (!loaded) {
            listener.onConsentFormError("Consent form is not ready to be displayed.");
            return;
        }
        ConsentStatus answer = nonPersonalizedOption || !personalizedOption
                ? ConsentStatus.NON_PERSONALIZED : ConsentStatus.PERSONALIZED;
        ConsentInformation.getInstance(context).setConsentStatus(answer);
        listener.b();
        listener.onConsentFormClosed(answer, Boolean.FALSE);
    }

    /** isShowing() */
    public boolean c() {
        return false;
    }

    public static class Builder {
        private final Context context;
        private ConsentFormListener listener;
        private boolean personalizedOption;
        private boolean nonPersonalizedOption;

        public Builder(Context context, URL privacyPolicyUrl) {
            if (privacyPolicyUrl == null) throw new IllegalArgumentException("Must provide valid app privacy policy url to create a ConsentForm");
            this.context = context;
        }

        public Builder withListener(ConsentFormListener listener) {
            this.listener = listener;
            return this;
        }

        /** Offers the personalized-ads choice. */
        public Builder a() {
            personalizedOption = true;
            return this;
        }

        /** Offers the non-personalized-ads choice. */
        public Builder b() {
            nonPersonalizedOption = true;
            return this;
        }

        /** build() */
        public ConsentForm c() {
            return new ConsentForm(this);
        }
    }
}
