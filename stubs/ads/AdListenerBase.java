// Stand-in for the ad SDK's banner listener base class: all callbacks do nothing by default.
package ads;

public abstract class AdListenerBase {
    public void onAdOpened() {
    }

    public void onAdClosed() {
    }

    public void onAdLoaded() {
    }
}
