/*
 * Stand-in for the Audience Network ads SDK (com.facebook.ads 5.8.0), which can't run here: the
 * SDK's code ships as a Dalvik dex (assets/audience_network.dex) that the JVM can't load. Holds
 * only the members the app calls. It never has an ad to show: every load answers with an error to
 * the listener.
 */
package com.facebook.ads;

/** Why a load failed. */
public class AdError {

    /** What every load answers here: the ad network can't be reached. */
    static final AdError NETWORK_ERROR = new AdError("Network Error");

    private final String errorMessage;

    /**
     * Only a message is kept here, while the SDK's AdError also carries an error code.
     */
    public AdError(String errorMessage) {
        this.errorMessage = errorMessage;
    }

    public String getErrorMessage() {
        return errorMessage;
    }
}
