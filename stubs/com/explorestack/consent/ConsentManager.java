/* Plain stand-in for the consent manager, a service not rebuilt here: its lookups fail and it never asks for the dialog. */
package com.explorestack.consent;

import android.content.Context;

import com.explorestack.consent.exception.ConsentManagerException;

public class ConsentManager {

    public static ConsentManager getInstance(Context context) {
        return new ConsentManager();
    }

    public void requestConsentInfoUpdate(String appKey, ConsentInfoUpdateListener listener) {
        listener.onFailedToUpdateConsentInfo(new ConsentManagerException("The consent service is not here"));
    }

    public Consent.ShouldShow shouldShowConsentDialog() {
        return Consent.ShouldShow.FALSE;
    }

    public Consent getConsent() {
        return new Consent();
    }
}
