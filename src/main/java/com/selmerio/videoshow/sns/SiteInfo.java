/*
 * Holds a site's name, sdi and three logo URIs, each starting as an empty string rather than null.
 */
package com.selmerio.videoshow.sns;

public class SiteInfo {
	public String mstrName;
	public String mstrSdi;
	public String mstrLogoUri;
	public String mstrSmallLogoUri;
	public String mstrBigLogoUri;
	
	public SiteInfo() {
		mstrName = new String();
		mstrSdi = new String();
		mstrLogoUri = new String();
		mstrSmallLogoUri = new String();
		mstrBigLogoUri = new String();
	}
}
