/*
 * Plain mutable record of one video or share entry, with public fields and no checks, filled from
 * database rows by the managers and read back when rows are written. The copy constructor builds a
 * field-by-field duplicate of another node.
 */
package com.selmerio.videoshow.content;

public class VideoNode {
	
	/**
	 * In the shares manager this is the table's _id, written by insertNode (-1 after a failed
	 * insert) and by generateNode.
	 */
	public int miId;
	
	public String  mstrremotePath;
	
	public String mstrThumbUri;
	public String mstrThumbPath;
	
	public String mstrTitle;
	public String mstrMimeType;
	public long mlDuration;
	public String mstrMultiDuration;
	public String mstrDescription;
	public String mstrDate;
	public String mstrTime;
	
	public long mlTotal_bytes;
	public long mlCurrent_bytes;
	
	public String mstrPath;
	public String mstrResolution;
	
	public String mstrSentTo;
	public String mstrReceiveFrom;
	/**
	 * insertNode saves shares with 191 here, and search treats values 200 through 299 specially
	 * through the flag.
	 */
	public int    miStatus;
	
	public String mstrDownloadsDbUri;
	public String mstrRemotePageUri;
	public String mstrSdiOnServer;
	public String mstrRemotePlayUri;
	
	public long mlAddDate;
	/**
	 * generateNode parses this in the form "myvideo:<id>", where <id> is the linked video's table
	 * id.
	 */
	public String mstrShareSrc;
	public String mstrShareSdiOnserver;
	public String mstrVidOnServer;
	
	/**
	 * New share rows start at 0, and updateFlag moves rows off 0.
	 */
	public int miFlag;
	
	public String mstrWebUri;
	
	public VideoNode() {
		
	}

	/**
	 * rhs must be non-null, or the first read throws NullPointerException. Non-null strings get a
	 * new String with equal content, null ones stay null, and primitives are copied by value.
	 */
	public VideoNode(VideoNode rhs) {
		miId = rhs.miId;
		
		if (null != rhs.mstrTitle)
			mstrTitle = new String(rhs.mstrTitle);
		
		if (null != rhs.mstrMimeType)
			mstrMimeType = new String(rhs.mstrMimeType);
		
		mlDuration = rhs.mlDuration;

		if (null != rhs.mstrMultiDuration)
			mstrMultiDuration = new String(rhs.mstrMultiDuration);
		
		if (null != rhs.mstrDescription)
			mstrDescription = new String(rhs.mstrDescription);
		
		if (null != rhs.mstrDate)
			mstrDate = new String(rhs.mstrDate);
		
		if (null != rhs.mstrTime)
			mstrTime = new String(rhs.mstrTime);
		
		mlTotal_bytes	  = rhs.mlTotal_bytes;
		mlCurrent_bytes	  = rhs.mlCurrent_bytes;
		
		
		if (null != rhs.mstrPath)
			mstrPath = new String(rhs.mstrPath);
		
		if (null != rhs.mstrResolution)
			mstrResolution = new String(rhs.mstrResolution);
		
		if (null != rhs.mstrSentTo)
			mstrSentTo = new String(rhs.mstrSentTo);
		
		if (null != rhs.mstrReceiveFrom)
			mstrReceiveFrom = new String(rhs.mstrReceiveFrom);
		
		miStatus = rhs.miStatus;
		
		if (null != rhs.mstrDownloadsDbUri)
			mstrDownloadsDbUri = new String(rhs.mstrDownloadsDbUri);

		if (null != rhs.mstrThumbUri)
			mstrThumbUri = new String(rhs.mstrThumbUri);
		
		if (null != rhs.mstrThumbPath)
			mstrThumbPath = new String(rhs.mstrThumbPath);
		
		if (null != rhs.mstrRemotePageUri)
			mstrRemotePageUri = new String(rhs.mstrRemotePageUri);
		
		if (null != rhs.mstrSdiOnServer)
			mstrSdiOnServer = new String(rhs.mstrSdiOnServer);
		
		if (null != rhs.mstrRemotePlayUri)
			mstrRemotePlayUri = new String(rhs.mstrRemotePlayUri);
		
		mlAddDate			  = rhs.mlAddDate;
		
		if (null != rhs.mstrShareSrc)
			mstrShareSrc = new String(rhs.mstrShareSrc);
		
		if (null != rhs.mstrShareSdiOnserver)
			mstrShareSdiOnserver = new String(rhs.mstrShareSdiOnserver);
		
		if (null != rhs.mstrVidOnServer)
			mstrVidOnServer = new String(rhs.mstrVidOnServer);
		
		miFlag					= rhs.miFlag;
		
		if (null != rhs.mstrWebUri)
			mstrWebUri = new String(rhs.mstrWebUri);
	}
}
