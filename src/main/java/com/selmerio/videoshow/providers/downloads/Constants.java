package com.selmerio.videoshow.providers.downloads;

/**
 * Switches for the extra log lines of the download service.
 */
public class Constants {
	/** Logs the spurious files the service deletes. */
	public static final boolean LOGV = false;
	/** Logs every change notification the service receives. */
	public static final boolean LOGVV = false;
}
