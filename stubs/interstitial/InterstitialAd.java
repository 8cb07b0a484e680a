// Stand-in for the ad SDK's full-screen (interstitial) ad: load always succeeds at once,
// show displays nothing and only counts that it was called.
package interstitial;

import android.app.Activity;
import ads.AdRequestFactory;

public class InterstitialAd {
    public int shownCount;

    public static void load(Activity activity, String unitId, AdRequestFactory request,
                            InterstitialAdCallback callback) {
        callback.onAdLoaded(new InterstitialAd());
    }

    public void show(Activity activity) {
        shownCount++;
    }
}
