// Stand-in for the vendor's player binding, not the real one: the streaming settings the app
// passes to the native player.
package arcsoft.android.ArcAMMPJNI;

public class AMMPStreamingParam
{
	public int nBandwidth;
	public int nConnectTimeout;
	public int nLeastTime;
	public int nMostTime;
	public int nPlayTime;
	public int nProxyPort;
	public int nRTPDataTimeOut;
	public int nRTPRangeFrom;
	public int nRTPRangeTo;
	public int nRTSPRequestTimeout;
	public int nSendExPacket;
	public int nSendRTCPInterval;
	public int nTransportType;
	public String strProxyIP;
	public String strUAProf;
}
