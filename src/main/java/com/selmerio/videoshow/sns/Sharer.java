/*
 * Defines an abstract share task whose factory maps a platform name to a concrete sharer.
 */
package com.selmerio.videoshow.sns;

import com.selmerio.videoshow.interfaces.ISharer;
import com.selmerio.videoshow.interfaces.ITask;
import com.selmerio.videoshow.interfaces.MTask;

public abstract class Sharer extends MTask implements ISharer {

	protected Sharer() {
	}

	/**
	 * Only "Android" yields a sharer, typed as SHARE; any other name gives null, and a null name
	 * throws.
	 */
	static public Sharer createSharer(final String strPlatName) {
		Sharer in = null;
		if (strPlatName.compareTo("Android") == 0) {
			in = new SharerAndroidWrapper();
			in.mType = ITask.TASK_TYPE.SHARE;
		}
		return in;
	}
}
