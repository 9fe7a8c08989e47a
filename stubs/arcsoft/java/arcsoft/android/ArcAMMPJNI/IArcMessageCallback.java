// Stand-in for the vendor's player binding, not the real one: the listener ArcAMMPJNI hands the
// native player's notifications to.
package arcsoft.android.ArcAMMPJNI;

public interface IArcMessageCallback
{
	public int AMMP_Player_Notify(int lhPlayerMgr,int dwParam1,int dwParam2,int dwParam3,int dwParam4);

	public int AMMP_Player_Event_Notify(int dwNotifyID,int dwParam1,int dwParam2);
}
