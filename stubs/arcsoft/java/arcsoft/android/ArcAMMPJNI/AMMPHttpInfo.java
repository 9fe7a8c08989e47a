// Stand-in for the vendor's player binding, not the real one: the User-Agent the native player
// sends with http requests (Set_Http_Info) and the percent of an http source it has received
// (Query_Http_Info).
package arcsoft.android.ArcAMMPJNI;

public class AMMPHttpInfo
{
	public String strHttpUserAgent;
	public int nHttpDownloadPercent;
}
