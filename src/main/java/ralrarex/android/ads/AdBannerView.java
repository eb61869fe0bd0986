/*
 * Wraps a Google Mobile Ads AdView in a ViewGroup that is shown only while the application reports
 * a landscape size larger than its portrait size. requestAd marks the view and posts an AdLoadTask
 * to the application handler. That task loads the ad and attaches an AdLoadListener, which records
 * the first showing in adShown and lastShownTime. Throwables raised while drawing children are
 * discarded, so they do not leave the drawing calls.
 */
package ralrarex.android.ads;

import android.app.Activity;
import android.graphics.Canvas;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;

import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;

import ralrarex.android.ui.IApplication;

public final class AdBannerView extends ViewGroup
{
	private static String adUnitId = "ca-app-pub-0000000000000000/0000000000";

	/** バナーの高さ（物理ピクセル）のキャッシュ */
	private static int bannerHeightPx = -1;

	private boolean loadRequested;
	long lastShownTime;
	boolean adShown;

	public AdBannerView(Activity activity)
	{
		this(activity, AdSize.a, adUnitId);
	}

	private AdBannerView(Activity activity, AdSize adSize, String unitId)
	{
		super(activity);

		adView = new com.google.android.gms.ads.AdView(activity);
		adView.setAdUnitId(unitId);
		adView.setAdSize(adSize);
	}

	/** バナー高さを物理ピクセルで取得 */
	public static int getBannerHeight()
	{
		// -1 marks the cache as empty. The first call converts 52 density-independent pixels to
		// physical pixels, truncated toward zero; density 2.0 gives 104. Later calls reuse the
		// cached value even if the display changes.
		if (bannerHeightPx == -1)
		{
			WindowManager windowManager = (WindowManager) IApplication.getInstance().getSystemService(IApplication.WINDOW_SERVICE);
			Display display = windowManager.getDefaultDisplay();
			DisplayMetrics metrics = new DisplayMetrics();
			display.getMetrics(metrics);

			bannerHeightPx = (int) (52 * metrics.density);
		}

		return bannerHeightPx;
	}

	public void requestAd()
	{
		// Set before posting, so isLoadRequested reports true at once; nothing in this class
		// clears it.
		loadRequested = true;

		AdLoadTask loader = new AdLoadTask(this);
		// The load runs later on the application's handler, not inside this call.
		IApplication.getInstance().getHandler().post(loader);
	}

	public boolean isLoadRequested()
	{
		return loadRequested;
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b)
	{
	}

	@Override
	public void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
	{
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);

		IApplication application = IApplication.getInstance();
		int portrait = application.getPortraitSize();
		int landscape = application.getLandscapeSize();

		// Equal sizes count as portrait and hide the banner; INVISIBLE still keeps the view's
		// layout space.
		if (landscape > portrait)
		{
			super.setVisibility(VISIBLE);
		}
		else
		{
			super.setVisibility(INVISIBLE);
		}
	}

	@Override
	protected void dispatchDraw(Canvas canvas)
	{
		// Any Throwable from drawing is dropped and the frame continues.
		try {
			super.dispatchDraw(canvas);
		} catch (Throwable e) {
		}
	}

	@Override
	protected boolean drawChild(Canvas canvas, View child, long drawingTime)
	{
		// Starts true, so a child that throws still reports true to the caller.
		boolean result = true;

		try {
			result = super.drawChild(canvas, child, drawingTime);
		} catch (Throwable e) {
		}

		return result;
	}

	public AdView adView;
}
