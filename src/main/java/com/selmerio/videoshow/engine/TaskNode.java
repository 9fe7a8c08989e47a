/*
 * Plain data holder for a task's name, path, parameters, URI, type, progress and error code, with
 * the type and error values kept as nested constants.
 */
package com.selmerio.videoshow.engine;

public class TaskNode {
	public String mstrName;
	public String mstrPath;
	public String mstrParameters;
	public String mstrUri;
	public int miType;
	public int miPercent;
	public int miErr;
	
	public static class TaskType{
		public static final int DOWNLOAD =1;
		public static final int PUBlISH = 2;
		public static final int SHARE = 3;
	}
	
	public static class TaskErrNo{
		public static final int OK =0;
		public static final int FAIL= 9999;
	}
}
