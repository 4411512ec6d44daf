/*
 * Stand-in for the Audience Network ads SDK (com.facebook.ads 5.8.0), which can't run here: the
 * SDK's code ships as a Dalvik dex (assets/audience_network.dex) that the JVM can't load. Holds
 * only the members the app calls. It never has an ad to show: every load answers with an error to
 * the listener.
 */
package com.facebook.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

/** A full-screen ad that never loads: every load ends in the listener's onError, on the main thread. */
public class InterstitialAd implements Ad {

    private InterstitialAdListener listener;

    /**
     * The context and placementId are ignored here, while the SDK uses them to request the
     * interstitial.
     */
    public InterstitialAd(Context context, String placementId) {
    }

    public LoadAdConfig buildLoadAdConfig() {
        return new LoadAdConfig();
    }

    public void loadAd(LoadAdConfig config) {
        listener = config.listener;
        loadAd();
    }

    @Override
    public void loadAd() {
        new Handler(Looper.getMainLooper()).post(() -> {
            if (listener != null) listener.onError(this, AdError.NETWORK_ERROR);
        });
    }

    /** Always false: there is never an ad. */
    public boolean isAdLoaded() {
        return false;
    }

    /** Shows nothing and says so (false), as there is no loaded ad. */
    public boolean show() {
        return false;
    }

    @Override
    public void destroy() {
        listener = null;
    }

    /** What a load is given: its listener. */
    public static class LoadAdConfig {
        private InterstitialAdListener listener;

        public LoadAdConfig withAdListener(InterstitialAdListener listener) {
            this.listener = listener;
            return this;
        }

        public LoadAdConfig build() {
            return this;
        }
    }
}
