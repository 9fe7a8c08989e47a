/*
 * Base type for publish tasks, with a factory for the Android-backed publisher.
 */
package com.selmerio.videoshow.sns;

import com.selmerio.videoshow.interfaces.IPublisher;
import com.selmerio.videoshow.interfaces.MTask;

public abstract class Publisher extends MTask implements IPublisher {
	protected Publisher(){

    }
	/**
	 * Only the exact name "Android" gives an instance; any other returns null.
	 */
	public static Publisher createPublisher(String strPlatName){
		Publisher in = null;
		if(strPlatName.compareTo("Android")==0)
		{
			in = new PublisherAndroidWrapper();
		}
		return in;
	}
}
