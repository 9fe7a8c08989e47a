/*
 * Takes the friends a video is shared with, all in one string.
 */
package com.selmerio.videoshow.interfaces;

public interface ISharer
{
	void setFriends(String strFriends);
}
