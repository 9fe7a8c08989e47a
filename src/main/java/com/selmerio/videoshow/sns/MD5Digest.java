package com.selmerio.videoshow.sns;

import com.selmerio.videoshow.log.Alog;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * MD5 of a string, used to sign the parameters of a server request.
 */
public class MD5Digest
{
	public static final String	TAG	= Alog.registerMod("MD5Digest");

	/**
	 * Returns the MD5 of the UTF-8 bytes of s as 32 lowercase hex digits, e.g. "" gives
	 * "d41d8cd98f00b204e9800998ecf8427e".
	 */
	public static String getMD5Digest(String s)
	{
		try
		{
			byte[] digest = MessageDigest.getInstance("MD5").digest(s.getBytes("UTF-8"));
			StringBuilder sb = new StringBuilder();
			for (int i = 0; i < digest.length; i++)
			{
				sb.append(String.format("%02x", digest[i] & 0xff));
			}
			return sb.toString();
		} catch (NoSuchAlgorithmException e)
		{
			Alog.e(TAG, e.toString());
		} catch (UnsupportedEncodingException e)
		{
			Alog.e(TAG, e.toString());
		}
		return null;
	}
}
