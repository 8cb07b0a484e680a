// Stand-in for the game's ad configuration: fixed placeholder ad unit ids.
package adconfig;

public class AdConfig {
    public static AdConfig current;

    public AdConfig() {
        current = this;
    }

    public String getBannerUnitId() {
        return "test-banner";
    }

    public String getInterstitialUnitId() {
        return "test-interstitial";
    }
}
