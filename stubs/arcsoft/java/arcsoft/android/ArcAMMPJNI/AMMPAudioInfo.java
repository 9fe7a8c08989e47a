// Stand-in for the vendor's player binding, not the real one: the audio information ArcAMMPJNI
// keeps for the native player (no member is used).
package arcsoft.android.ArcAMMPJNI;

public class AMMPAudioInfo
{
}
