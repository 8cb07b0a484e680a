// Stand-in for the ad SDK's banner size: width and height in dp.
package ads;

public class BannerSize {
    public static final BannerSize STANDARD = new BannerSize(320, 50);

    public final int width;
    public final int height;

    public BannerSize(int width, int height) {
        this.width = width;
        this.height = height;
    }
}
