/* Plain stand-in for the consent manager's form callbacks, a service not rebuilt here. */
package com.explorestack.consent;

import com.explorestack.consent.exception.ConsentManagerException;

public interface ConsentFormListener {

    void onConsentFormLoaded();

    void onConsentFormError(ConsentManagerException exception);

    void onConsentFormOpened();

    void onConsentFormClosed(Consent consent);
}
