/*
 * Lazily creates one shared IDBManager. Only the name "Android" creates it; once it exists, it is
 * returned for any name.
 */
package com.selmerio.videoshow.content;

import com.selmerio.videoshow.interfaces.IDBManager;

public abstract class OnlineDBManager implements IDBManager {
	private static IDBManager mInstance = null;
	protected OnlineDBManager() {
	}
	public static IDBManager createDBManager(String strPlatName) {	
		if(null == mInstance) {
			if(strPlatName.compareTo("Android")==0)
				mInstance = new OnlineDBManagerAndroidWrapper();
		}	
		return mInstance;
	}
}
