// Plain stand-in for the ad service's banner sizes.
package net.youmi.android.banner;

public class AdSize
{
	public static final AdSize FIT_SCREEN = new AdSize();
}
