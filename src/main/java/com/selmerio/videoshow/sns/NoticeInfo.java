/*
 * Holds one notice's title, description and update time, each starting as an empty string.
 */
package com.selmerio.videoshow.sns;

public class NoticeInfo {
	public String mstrTitle;
	public String mstrDescription;
	public String mstrUpdateTime;
	public NoticeInfo(){
		mstrTitle = new String();
		mstrDescription = new String();
		mstrUpdateTime = new String();
	}
}
