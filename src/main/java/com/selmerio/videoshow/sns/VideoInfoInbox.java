/*
 * Holds metadata for one inbox video as public strings that other code assigns directly.
 */
package com.selmerio.videoshow.sns;

public class VideoInfoInbox
{
	public String mtitle;
	public String mdescription;
	public String mthumbnail;
	public String msynstatus;
	public String mduration;
	public String mfrom;
	public String muri;
	public String muser;
	public String msdi;															//视频的sdi编号
	public String mvid;														//视频的vid编号
	public String mwebUri;
	
	/**
	 * Sets all 11 fields to empty strings so that none starts as null.
	 */
	public VideoInfoInbox()
	{
		mtitle = new String();
		mdescription = new String();
		mthumbnail = new String();
		msynstatus = new String();
		mduration = new String();
		mfrom = new String();
		muri = new String();
		muser = new String();
		msdi = new String();    
		mvid = new String();
		mwebUri = new String();
	}
}
