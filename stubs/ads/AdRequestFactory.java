// Stand-in for the ad SDK's ad request and its builder: carries nothing.
package ads;

public class AdRequestFactory {
    public static class Builder {
        public AdRequestFactory build() {
            return new AdRequestFactory();
        }
    }
}
