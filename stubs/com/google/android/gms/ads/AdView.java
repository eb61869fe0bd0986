/*
 * Stand-in for the ad service's banner view (the ad service is not rebuilt here): it shows an
 * empty banner and reports a load to its listener at once.
 */
package com.google.android.gms.ads;

import android.content.Context;
import android.view.View;

public class AdView extends View
{
	private AdRequest loaded;

	public AdView(Context context)
	{
		super(context);
	}

	public void setAdUnitId(String id)
	{
	}

	public void setAdSize(AdSize size)
	{
	}

	public void loadAd(AdRequest request)
	{
		loaded = request;
	}

	public void setAdListener(AdListener listener)
	{
		if (loaded != null)
		{
			listener.a();
		}
	}
}
