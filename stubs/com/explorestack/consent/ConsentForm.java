/* Plain stand-in for the consent manager's form, a service not rebuilt here: it never loads. */
package com.explorestack.consent;

import android.content.Context;

import com.explorestack.consent.exception.ConsentManagerException;

public class ConsentForm {

    private final ConsentFormListener listener;

    private ConsentForm(ConsentFormListener listener) {
        this.listener = listener;
    }

    public boolean isLoaded() {
        return false;
    }

    /**
     * This stub's load only reports an error; the real form loads, then calls onConsentFormLoaded.
     */
    public void load() {
        listener.onConsentFormError(new ConsentManagerException("The consent service is not here"));
    }

    public void showAsActivity() {
    }

    public static class Builder {

        private ConsentFormListener listener;

        public Builder(Context context) {
        }

        public Builder withListener(ConsentFormListener listener) {
            this.listener = listener;
            return this;
        }

        public ConsentForm build() {
            return new ConsentForm(listener);
        }
    }
}
