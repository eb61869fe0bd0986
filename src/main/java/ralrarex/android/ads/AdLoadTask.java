/*
 * Runnable posted by AdBannerView.requestAd that builds a default ad request, starts loading it
 * into the banner's AdView and then attaches a listener.
 */
package ralrarex.android.ads;

import com.google.android.gms.ads.AdRequest;

final class AdLoadTask implements java.lang.Runnable
{
	@Override
	public final void run()
	{
		AdRequest.Builder builder = new AdRequest.Builder();
		AdRequest request = builder.build();

		banner.adView.loadAd(request);
		// Each run attaches a new listener tied to this task and its banner.
		banner.adView.setAdListener(new AdLoadListener(this));
	}

	AdLoadTask(AdBannerView banner)
	{
		this.banner = banner;
	}

	final AdBannerView banner;
}
