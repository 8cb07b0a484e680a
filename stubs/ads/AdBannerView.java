// Stand-in for the ad SDK's banner view: a plain grey box marked "AD" of the banner's size;
// nothing is fetched, loadAd just reports "loaded" to the listener.
package ads;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.View;

/**
 * Sizes itself to the banner's dp times screen density, so 320x50 dp at density 2 is 640x100 px;
 * the unit id and request are ignored, unlike a real ad view.
 */
public class AdBannerView extends View {
    private BannerSize adSize = BannerSize.STANDARD;
    private String adUnitId;
    private AdListenerBase adListener;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public AdBannerView(Context context) {
        super(context);
    }

    public void setAdSize(BannerSize size) {
        adSize = size;
        requestLayout();
    }

    public void setAdUnitId(String unitId) {
        adUnitId = unitId;
    }

    public void setAdListener(AdListenerBase listener) {
        adListener = listener;
    }

    public void loadAd(AdRequestFactory request) {
        if (adListener != null) {
            adListener.onAdLoaded();
        }
    }

    public void destroy() {
        adListener = null;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        float density = getResources().getDisplayMetrics().density;
        setMeasuredDimension(Math.round(adSize.width * density), Math.round(adSize.height * density));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        paint.setColor(Color.LTGRAY);
        canvas.drawRect(0, 0, getWidth(), getHeight(), paint);
        paint.setColor(Color.DKGRAY);
        paint.setTextSize(getHeight() / 2f);
        paint.setTextAlign(Paint.Align.CENTER);
        canvas.drawText("AD", getWidth() / 2f, getHeight() * 0.68f, paint);
    }
}
