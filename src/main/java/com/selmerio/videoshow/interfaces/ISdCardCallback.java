/*
 * Told when external storage is mounted, unmounted, ejected, or has finished scanning.
 */
package com.selmerio.videoshow.interfaces;

public interface ISdCardCallback
{
	void onMount();
	void onUnMount();
	void onFinishScan();
	void onEject();
}
