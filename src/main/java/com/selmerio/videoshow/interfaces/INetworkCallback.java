/*
 * Told when Wi-Fi or the data connection comes or goes, and when roaming starts or stops.
 */
package com.selmerio.videoshow.interfaces;

public interface INetworkCallback
{
	void onWifiConnected(boolean bConnect);
	void onRoaming(boolean bRoaming);
	void onDataConnected(boolean bConnect);
}
