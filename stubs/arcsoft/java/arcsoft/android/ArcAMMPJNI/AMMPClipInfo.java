// Stand-in for the vendor's player binding, not the real one: the clip information ArcAMMPJNI
// keeps for the native player.
package arcsoft.android.ArcAMMPJNI;

public class AMMPClipInfo
{
	public int nFileType;
}
