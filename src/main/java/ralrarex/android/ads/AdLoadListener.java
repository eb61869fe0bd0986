/*
 * Listener that, when its a() callback fires, gives the banner's AdView a black background and
 * stamps the banner's first-shown time once.
 */
package ralrarex.android.ads;

import com.google.android.gms.ads.AdListener;

final class AdLoadListener extends AdListener
{
	@Override
	public final void a()
	{
		loader.banner.adView.setBackgroundColor(0xff000000);

		// Only the first call records a time; later calls leave lastShownTime unchanged.
		if (loader.banner.adShown == false)
		{
			loader.banner.adShown = true;
			loader.banner.lastShownTime = System.currentTimeMillis();
		}
	}

	AdLoadListener(AdLoadTask loader)
	{
		super();

		this.loader = loader;
	}

	final AdLoadTask loader;
}
