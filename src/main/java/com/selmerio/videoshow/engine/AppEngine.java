/*
 * Static holder for the message pump and task engine; both stay null until the constructor fills
 * them from the Android factories.
 */
package com.selmerio.videoshow.engine;

import com.selmerio.videoshow.interfaces.IMsgPump;
import com.selmerio.videoshow.interfaces.ITaskEngine;

/**
 * @Function: App Engine 
 */
public class AppEngine
{
	public static IMsgPump mMsgPump = null;
	public static ITaskEngine mTaskEngine = null;
	
	public AppEngine()
	{
		mMsgPump = MsgPump.createMsgPump("Android");
		mTaskEngine = TaskEngine.createTaskEngine("Android");
	}
}
