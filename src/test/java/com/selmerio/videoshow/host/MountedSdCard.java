package com.selmerio.videoshow.host;

import android.os.Environment;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;

/**
 * Host support: the device's SD card, mounted before the app's process starts (Robolectric's starts
 * removed, in a new folder for each test, while the app keeps its paths for the whole process).
 * One folder under target/ serves every test; a test may take the card out with setRemoved.
 */
@Implements(Environment.class)
public class MountedSdCard extends ShadowEnvironment
{
	public static final File SDCARD = new File("target/sdcard").getAbsoluteFile();
	private static volatile boolean sbRemoved = false;

	public static void setRemoved(boolean bRemoved)
	{
		sbRemoved = bRemoved;
	}

	@Implementation
	protected static String getExternalStorageState()
	{
		return sbRemoved ? Environment.MEDIA_REMOVED : Environment.MEDIA_MOUNTED;
	}

	@Implementation
	protected static File getExternalStorageDirectory()
	{
		SDCARD.mkdirs();
		return SDCARD;
	}
}
