// Stand-in for the vendor's player binding, not the real one: the picture size the native
// GetVideoInfo fills in.
package arcsoft.android.ArcAMMPJNI;

public class AMMPVideoInfo
{
	public int nPicWidth;
	public int nPicHeight;
}
