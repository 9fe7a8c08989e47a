/*
 * Stand-in for the ad library's com.admob.android.ads.AdView, not the real one: an empty layout
 * that shows no ads. The app's layouts hold it, and the pages only find it and make it visible.
 */
package com.admob.android.ads;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

public class AdView extends RelativeLayout {

	/**
	 * The constructor LayoutInflater calls.
	 */
	public AdView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
