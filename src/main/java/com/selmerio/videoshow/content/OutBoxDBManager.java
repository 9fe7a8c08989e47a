/*
 * Holds one process-wide IDBManager built on first use: createDBManager makes the Android wrapper
 * only when strPlatName equals "Android", otherwise returns null, and later calls return the
 * cached instance whatever name they pass.
 */
package com.selmerio.videoshow.content;

import com.selmerio.videoshow.interfaces.IDBManager;

public abstract class OutBoxDBManager implements IDBManager {

	private static IDBManager mInstance;

	protected OutBoxDBManager() {

	}

	/**
	 * @category 创建IDBManager实例。
	 * @method public static IDBManager createDBManager(String strPlatName)
	 * @return IDBManager - IDBManager实例。
	 */

	public static IDBManager createDBManager(String strPlatName) {

		if (null == mInstance) {
			if (0 == strPlatName.compareTo("Android"))
			{
				mInstance = new OutBoxDBManagerAndroidWrapper();
			}
		}

		return mInstance;

	}

}
