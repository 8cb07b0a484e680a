// Stand-in for the ad SDK's interstitial load callback.
package interstitial;

import ads.AdError;

public abstract class InterstitialAdCallback {
    public void onAdFailedToLoad(AdError adError) {
    }

    public void onAdLoaded(InterstitialAd ad) {
    }
}
