/*
 * Handles the interstitial ad's lifecycle events for one BaseActivity. It logs each event, loads a
 * fresh ad after a dismissal or a click, and shows a loaded ad only when
 * AppState.showInterstitialOnLoad asks for it. Every action goes through activity.interstitialAd,
 * so that field must be set before the ad library delivers any event.
 */
package app.handlers;

import android.util.Log;

import com.facebook.ads.Ad;
import com.facebook.ads.AdError;
import com.facebook.ads.InterstitialAdListener;
import com.teltezo.oldsong.BaseActivity;

import app.data.AppState;

public class InterstitialListener implements InterstitialAdListener {

    /**
     * The activity whose interstitialAd every handler here reloads or shows.
     */
    public final BaseActivity activity;

    public InterstitialListener(BaseActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onInterstitialDisplayed(Ad ad) {
        Log.e("BaseActivity", "Interstitial ad displayed.");
    }
    @Override
    public void onInterstitialDismissed(Ad ad) {
        Log.e("BaseActivity", "Interstitial ad dismissed.");
        // Loads again right after dismissal, so a later show has an ad to display.
        activity.interstitialAd.loadAd();
    }
    @Override
    public void onError(Ad ad, AdError adError) {
        StringBuilder errMsg = new StringBuilder("Interstitial ad failed to load: ");
        // Only the library's error message is logged, and a failed load starts no new load from
        // here.
        errMsg.append(adError.getErrorMessage());
        Log.e("BaseActivity", errMsg.toString());
    }
    @Override
    public void onAdLoaded(Ad ad) {
        Log.d("BaseActivity", "Interstitial ad is loaded and ready to be displayed!");
        // Shows at most once per setting of the flag. It is cleared after show(), so later loads
        // only fetch the ad. If show() throws, the flag stays set.
        if (AppState.showInterstitialOnLoad) {
            activity.interstitialAd.show();
            AppState.showInterstitialOnLoad = false;
        }
    }
    @Override
    public void onAdClicked(Ad ad) {
        Log.d("BaseActivity", "Interstitial ad clicked!");
        // A click also starts a new load, as dismissal does.
        activity.interstitialAd.loadAd();
    }
    @Override
    public void onLoggingImpression(Ad ad) {
        Log.d("BaseActivity", "Interstitial ad impression logged!");
    }

}
