/* Plain stand-in for the consent manager's answer, a service not rebuilt here: the status stays unknown. */
package com.explorestack.consent;

public class Consent {

    public enum Status { UNKNOWN, NON_PERSONALIZED, PARTLY_PERSONALIZED, PERSONALIZED }

    public enum ShouldShow { UNKNOWN, TRUE, FALSE }

    public Status getStatus() {
        return Status.UNKNOWN;
    }
}
