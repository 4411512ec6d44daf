/*
 * Listens to events from a Facebook Audience Network banner on a BaseActivity: load errors are
 * only logged under the tag "BaseActivity", load and impression events are ignored, and a click
 * triggers a new load.
 */
package app.handlers;

import android.util.Log;

import com.facebook.ads.Ad;
import com.facebook.ads.AdError;
import com.facebook.ads.AdListener;
import com.teltezo.oldsong.BaseActivity;

public class BannerAdListener implements AdListener {

    public final BaseActivity activity;

    public BannerAdListener(BaseActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onError(Ad ad, AdError adError) {
        // Banner failed to load
        StringBuilder errMsg = new StringBuilder("Error ");
        errMsg.append(adError.getErrorMessage());
        Log.i("BaseActivity", errMsg.toString());
    }

    @Override
    public void onAdLoaded(Ad ad) {
        // Banner loaded successfully
    }

    @Override
    public void onAdClicked(Ad ad) {
        // Requests a fresh banner after each click so the clicked ad is replaced.
        activity.bannerAd.loadAd();
    }

    @Override
    public void onLoggingImpression(Ad ad) {
    }
}
