/*
 * Registered through IMsgPump.registerMsgCallback, whose returned key unregisters it.
 */
package com.selmerio.videoshow.interfaces;

public interface IMsgCallback
{
	void onMsg(IMsg msg);
}
