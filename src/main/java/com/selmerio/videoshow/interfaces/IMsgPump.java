package com.selmerio.videoshow.interfaces;

/**
 * Hands every dispatched message to every registered callback.
 */
public interface IMsgPump
{
	int beginPump();
	int endPump();
	String registerMsgCallback(IMsgCallback msgCallback);
	void unregisterMsgCallback(String callbackKey);
	void handle(IMsg msg);
	int dispatch(IMsg msg);
}
