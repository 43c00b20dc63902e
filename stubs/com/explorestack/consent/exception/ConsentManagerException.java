/* Plain stand-in for the consent manager's error, a service not rebuilt here. */
package com.explorestack.consent.exception;

public class ConsentManagerException extends Exception {

    public ConsentManagerException(String message) {
        super(message);
    }
}
