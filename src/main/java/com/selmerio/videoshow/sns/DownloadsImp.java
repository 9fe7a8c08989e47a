package com.selmerio.videoshow.sns;

/**
 * Status rules of a row in the downloads table: 2xx succeeded, 4xx and 5xx failed, both completed.
 */
public final class DownloadsImp
{
	public static boolean isStatusSuccess(int status)
	{
		return status >= 200 && status < 300;
	}

	public static boolean isStatusError(int status)
	{
		return status >= 400 && status < 600;
	}

	public static boolean isStatusCompleted(int status)
	{
		return isStatusSuccess(status) || isStatusError(status);
	}
}
