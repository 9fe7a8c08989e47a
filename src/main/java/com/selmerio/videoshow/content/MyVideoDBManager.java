/*
 * Lazily creates one shared IDBManager. Only the name "Android" creates it; once it exists, any
 * name returns it.
 */
package com.selmerio.videoshow.content;

import com.selmerio.videoshow.interfaces.IDBManager;

public abstract class MyVideoDBManager implements IDBManager {
	private static IDBManager mInstance = null;
	protected MyVideoDBManager() {
	}
	public static IDBManager createDBManager(String strPlatName) {	
		if(null == mInstance) {
			// A null strPlatName throws NullPointerException here, but only while no instance
			// exists.
			if(strPlatName.compareTo("Android")==0)
				mInstance = new MyVideoDBManagerAndroidWrapper();
		}	
		return mInstance;
	}
	

}
