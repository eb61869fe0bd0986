/* Stand-in for the ad service's listener (the ad service is not rebuilt here); a() reports a loaded ad. */
package com.google.android.gms.ads;

public abstract class AdListener
{
	public void a()
	{
	}
}
