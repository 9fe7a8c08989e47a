/*
 * Reads a local video's width, height, frame rate, bit rate and MIME type through one
 * MediaMetadataRetriever and caches the result per path. getVideoInfo points the retriever at the
 * path, then each private getter reads one metadata key from that same source, so the getters
 * depend on setDataSource having just run. A value that is missing or fails to parse comes back as
 * 0, or null for the format. If setDataSource throws, null is returned and nothing is cached, so a
 * later call for that path tries again. release clears the cache and frees the retriever.
 */
package com.selmerio.videoshow.content;

import android.media.MediaMetadataRetriever;
import android.util.Log;

import java.io.IOException;
import java.util.HashMap;

/*
 * get video info from a local video path
 * include: width and height, encode format, bitrate, frame rate
 */
public class LocalVideoInfoManager {
	/*
	 * class of video info
	 */
	public static class VideoInfo {
		public int miDimensionWidth;
		public int miDimensionHeight;
		public int miFrameRate;
		public long miBitRate;
		public String mstrVideoFormat;
	}
	/**
	 * One retriever is shared by every lookup, so each call to setDataSource replaces the source
	 * that the getters read.
	 */
	private MediaMetadataRetriever mRetriever = null;
	private HashMap<String, VideoInfo> mVideoInfoMap = new HashMap<String,VideoInfo>();
	public LocalVideoInfoManager() {
		mRetriever = new MediaMetadataRetriever();
	}
	/*
	 * results are cached per path until release() is called
	 */
	public VideoInfo getVideoInfo(String urlstring) {
		VideoInfo vi = null;
		// A cache hit returns the stored object without touching the retriever.
		if (mVideoInfoMap.containsKey(urlstring)) { 
			Log.e("LocalVideoInfoManager","has map");
			vi = mVideoInfoMap.get(urlstring);
		} else {
			try {
				mRetriever.setDataSource(urlstring);
			} catch (IllegalArgumentException igex) { 
				// IllegalArgumentException is already a RuntimeException; either way vi is still
				// null here.
				return vi;
			} catch(RuntimeException e){
				return vi;
			}			
			vi = new VideoInfo();
			vi.miDimensionWidth = getDimensionWidth();
			vi.miDimensionHeight = getDimensionHeight();
			vi.miFrameRate = getFrameRate();
			vi.miBitRate = getBitRate();
			vi.mstrVideoFormat = getVideoFormat();
			// Only successful lookups are stored; a path that failed is not cached.
			mVideoInfoMap.put(urlstring,vi);
		}
		return vi;
	}
	private int getDimensionWidth() {
		int iw = 0;			
		try {
			// video width
			iw = Integer.parseInt(mRetriever
					.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH));
			Log.e("LocalVideoInfoManager","get width:"+iw);
		} catch (NumberFormatException numberexc) {  
			Log.e("LocalVideoInfoManager","get width exception");
		}
		return iw;
	}
	private int getDimensionHeight() {
		int ih = 0;		
		try {
			// video height
			ih = Integer.parseInt(mRetriever
					.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT));
		} catch (NumberFormatException numberexc) {
		}
		return ih;
	}
	private int getFrameRate() {
		int iframerate = 0;		
		try {
			// frame rate, given as a decimal number; a missing key gives null
			iframerate = (int) Float.parseFloat(mRetriever
					.extractMetadata(MediaMetadataRetriever.METADATA_KEY_CAPTURE_FRAMERATE));
		} catch (NumberFormatException | NullPointerException numberexc) {
		}
		return iframerate;
	}
	private long getBitRate() {
		long ibitrate = 0;	
		try {
			// bit rate
			ibitrate = Long.parseLong(mRetriever
					.extractMetadata(MediaMetadataRetriever.METADATA_KEY_BITRATE));
		} catch (NumberFormatException numberexc) {
		}
		return ibitrate;
	}
	private String getVideoFormat() {
		String strformat = null;
		try {
			// video format, as its MIME type
			strformat = mRetriever
					.extractMetadata(MediaMetadataRetriever.METADATA_KEY_MIMETYPE);
		} catch (Exception exc) {
		}
		return strformat;
	}
	public void release() {
		if (mRetriever != null) {
			// The cache is cleared only when a retriever exists.
			mVideoInfoMap.clear();
			try {
				mRetriever.release();
			} catch (IOException e) {
				Log.e("LocalVideoInfoManager","release exception");
			}
		}
	}

}
