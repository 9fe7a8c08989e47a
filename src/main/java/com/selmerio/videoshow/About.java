/*
 * Shows the about layout through the one-argument base onCreate, so no custom title is installed.
 */
package com.selmerio.videoshow;

import android.os.Bundle;

public class About extends ExtendActivitys.Normal {
	
	@Override
	public void onCreate(Bundle icicle) {
		super.onCreate(icicle);
		setContentView(R.layout.about);
	}
}
