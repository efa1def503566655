// Plain stand-in for the ad service's banner: an empty strip that shows where the banner goes.
package net.youmi.android.banner;

import android.content.Context;
import android.graphics.Color;
import android.view.View;

public class AdView extends View
{
	public AdView(Context context, AdSize adSize)
	{
		super(context);
		setBackgroundColor(Color.DKGRAY);
		setMinimumWidth(context.getResources().getDisplayMetrics().widthPixels);
		setMinimumHeight((int)(50 * context.getResources().getDisplayMetrics().density));
	}
}
