// Plain stand-in for the ad service's banner: an empty strip that shows where the banner goes.
package net.youmi.android.banner;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;

public class AdView extends View
{
	public AdView(Context context, AdSize adSize)
	{
		super(context);
		setBackgroundColor(Color.DKGRAY);
		// One strip, full width and 50dp high: the screen above it keeps the rest.
		setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
			(int)(50 * context.getResources().getDisplayMetrics().density)));
	}
}
