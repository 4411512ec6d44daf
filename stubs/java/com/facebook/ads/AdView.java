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
import android.widget.RelativeLayout;

/** A banner: an empty view whose every load ends in the listener's onError, on the main thread. */
public class AdView extends RelativeLayout implements Ad {

    private AdListener listener;

    /**
     * The placementId and adSize are ignored here, while the SDK uses them to request and size the
     * banner.
     */
    public AdView(Context context, String placementId, AdSize adSize) {
        super(context);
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

    @Override
    public void destroy() {
        listener = null;
    }

    /** What a load is given: its listener. */
    public static class LoadAdConfig {
        private AdListener listener;

        public LoadAdConfig withAdListener(AdListener listener) {
            this.listener = listener;
            return this;
        }

        public LoadAdConfig build() {
            return this;
        }
    }
}
