/* Stand-in for the ad service's banner size (the ad service is not rebuilt here). */
package com.google.android.gms.ads;

public class AdSize
{
	public static final AdSize a = new AdSize();
}
