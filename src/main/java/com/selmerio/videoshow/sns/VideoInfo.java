/*
 * Holds one video's metadata as public strings, filled by direct assignment or through the
 * ten-value constructor.
 */
package com.selmerio.videoshow.sns;

public class VideoInfo
{
	public String mstatus ;
	public String mviewCount;
	public String mvideosource;
	public String msdi;															//视频的sdi编号
	public String muri;                  
	public String mthumbnail;
	public String mmultiDuration;
	public String muploadDate;
	public String muploadTime;
	public String mtitle;
	public String mdescription;
	public String mduration;
	public String mwebUri;
	
	/**
	 * Sets all 13 fields to empty strings so that none starts as null.
	 */
	public VideoInfo()
	{
		msdi = new String();    
		muri = new String();
		mthumbnail = new String();		
		mtitle = new String();
		mdescription = new String();
		mduration = new String();
		muploadDate = new String();
		muploadTime = new String();				
		mvideosource = new String();
		mstatus = new String();	
		mviewCount = new String();
		mwebUri = new String();								
		mmultiDuration = new String();			
	}
	
	/**
	 * Stores the arguments as given, nulls included; mstatus, mvideosource and mmultiDuration are
	 * not set and stay null.
	 */
	public VideoInfo(String sdi, 
	                 String uri, 
	                 String thumbnail,
	                 String uploadDate,
	                 String uploadTime,
	                 String title, 
	                 String description, 
	                 String duration, 
	                 String viewCount,
	                 String webUri)
	{
	    msdi = sdi;    
		muri = uri;
		mthumbnail = thumbnail;
		muploadDate = uploadDate;
		muploadTime = uploadTime;		
		mtitle = title;
		mdescription = description;
		mduration = duration;
		mviewCount = viewCount;
		mwebUri = webUri;	
	}
}
