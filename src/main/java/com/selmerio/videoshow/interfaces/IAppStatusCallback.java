/*
 * Receives a flag telling whether the application has gone to the background.
 */
package com.selmerio.videoshow.interfaces;

public interface IAppStatusCallback
{
	void onBackground(boolean bBackground);
}
