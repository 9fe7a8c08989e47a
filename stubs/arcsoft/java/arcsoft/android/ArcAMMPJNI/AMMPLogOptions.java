// Stand-in for the vendor's player binding, not the real one: the native player's log settings.
package arcsoft.android.ArcAMMPJNI;

public class AMMPLogOptions
{
	public String strLogLocation;
	public int nStreamingLog;
	public int nPlayerLog;
}
