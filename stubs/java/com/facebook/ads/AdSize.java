/*
 * Stand-in for the Audience Network ads SDK (com.facebook.ads 5.8.0), which can't run here: the
 * SDK's code ships as a Dalvik dex (assets/audience_network.dex) that the JVM can't load. Holds
 * only the members the app calls. It never has an ad to show: every load answers with an error to
 * the listener.
 */
package com.facebook.ads;

/** A banner's size. */
public class AdSize {

    /** Full width, 50 dp high. */
    public static final AdSize BANNER_HEIGHT_50 = new AdSize();
}
