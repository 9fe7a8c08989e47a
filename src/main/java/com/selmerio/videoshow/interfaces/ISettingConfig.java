/*
 * User settings, with a getter and setter for each, plus read and write for the whole set.
 */
package com.selmerio.videoshow.interfaces;

public interface ISettingConfig
{
	int read();
	int write();
	String getWebsites();
	void putWebsites(String strWebsites);
	boolean getShowTips();
	void putShowTips(boolean bShow);
	String getServerName();
	int putServerName(String strServerName);
	/**
	 * The custom title shows this account while the user is logged in.
	 */
	String getAccount();
	int putAccount(String strAccount);
	String getPassword();
	int putPassword(String strPassword);
	boolean getAllowRoaming();
	int putAllowRoaming(boolean bAllow);
	boolean getOnlyWifi();
	int putOnlyWifi(boolean bOnlyWifi);
}
