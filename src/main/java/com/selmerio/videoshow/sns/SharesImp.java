package com.selmerio.videoshow.sns;

/**
 * Status rules of a row in the shares table, the same ranges as a download's.
 */
public final class SharesImp
{
	public static boolean isStatusSuccess(int status)
	{
		return DownloadsImp.isStatusSuccess(status);
	}

	public static boolean isStatusError(int status)
	{
		return DownloadsImp.isStatusError(status);
	}

	public static boolean isStatusCompleted(int status)
	{
		return DownloadsImp.isStatusCompleted(status);
	}
}
