/*
 * Takes the id of the video to publish and a remote site's account and password.
 */
package com.selmerio.videoshow.interfaces;

public interface IPublisher
{
	void setVideoId(int id);
	void setRemoteSiteConfig(int site, String strAccount, String strPasswd);
}
