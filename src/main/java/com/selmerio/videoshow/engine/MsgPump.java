/*
 * Process-wide message pump: createMsgPump builds one instance lazily, callbacks register under
 * random UUID keys, and handle passes each message to every registered callback. Platform
 * subclasses supply dispatch; the Android one posts to a Handler that later calls handle.
 */
package com.selmerio.videoshow.engine;

import com.selmerio.videoshow.consts.Global;
import com.selmerio.videoshow.interfaces.IMsg;
import com.selmerio.videoshow.interfaces.IMsgCallback;
import com.selmerio.videoshow.interfaces.IMsgPump;
import com.selmerio.videoshow.log.Alog;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public abstract class MsgPump implements IMsgPump
{
	private static IMsgPump mInstance = null;
	
	protected HashMap<String, IMsgCallback> mhmpMsgCallbacks = new HashMap<String, IMsgCallback>();
	
	protected MsgPump()
	{
		
	}
	public static IMsgPump createMsgPump(String strPlatName)
	{
		// Only the name Android creates an instance; any other name returns null on the first
		// call, and once an instance exists the name is ignored.
		if(mInstance == null)
		{
			Alog.e("MsgPump", "***********************");
			Alog.e("MsgPump", "new a Instance");
			Alog.e("MsgPump", "***********************");
			
			if(strPlatName.compareTo("Android") == 0)
			{
				mInstance = new MsgPumpAndroidWrapper();
			}
		}
		
		return mInstance;
	}

	@Override
	public int beginPump()
	{
		return 0;
	}

	@Override
	public int endPump()
	{
		return 0;
	}

	@Override
	public String registerMsgCallback(IMsgCallback msgCallback)
	{
		String strKey = Global.generateUUID();
		// Keys are regenerated until unused, so two callbacks never share a key.
		while(mhmpMsgCallbacks.containsKey(strKey))
		{
			strKey = Global.generateUUID();
		}
		mhmpMsgCallbacks.put(strKey, msgCallback);
		return strKey;
	}


	@Override
	public void unregisterMsgCallback(String callbackKey)
	{
		mhmpMsgCallbacks.remove(callbackKey);
	}
	
	@Override
	public void handle(IMsg msg)
	{
		if(mhmpMsgCallbacks.isEmpty())
		{
			return;
		}
		// Callbacks run one after another on the calling thread, in HashMap iteration order.
		Iterator<Map.Entry<String, IMsgCallback>> iter = mhmpMsgCallbacks.entrySet().iterator();
		while(iter.hasNext())
		{
			Map.Entry<String, IMsgCallback> entry = iter.next();
			IMsgCallback callback = entry.getValue();
			callback.onMsg(msg);
		}
	}
}
