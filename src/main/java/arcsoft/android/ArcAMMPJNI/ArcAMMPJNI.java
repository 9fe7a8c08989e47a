/*
 * Bridges a native media player library and Java: the native methods take a long player handle
 * from Native_AMMP_Player_Create, while the public Java methods provide threads, sleeps,
 * wait/notify suspension and timers keyed by int procedure and user-data values that are handed
 * back to the native ARCThreadProc and ARCTimerCallback. The two notify methods pass their
 * arguments unchanged to the IArcMessageCallback given to the constructor. Timers made by
 * ARCTimerCreate stay in m_TimerManager until ARCTimerCancel removes them, and the pause-all and
 * resume-all methods message every timer still in that list.
 */
package arcsoft.android.ArcAMMPJNI;

import android.util.Log;

import java.util.ArrayList;

public class ArcAMMPJNI 
{
	/**
	 * Tracks every timer from ARCTimerCreate until ARCTimerCancel removes it; ARCTimerDestroy
	 * leaves it in place.
	 */
	private ArrayList<ARCTimer> m_TimerManager = new ArrayList<ARCTimer>();
	
	private IArcMessageCallback mIMsgCallback;
	
	/**
	 * When its MPTimer base calls TimerCallback, it passes both ints straight to the native
	 * ARCTimerCallback of the enclosing bridge.
	 */
	public class ARCTimer extends MPTimer
	{
	
		@Override
		public void TimerCallback(int pfnTimerProc,int pUserData) 
		{
			ARCTimerCallback(pfnTimerProc,pUserData);
		}
	
	}
	
	public AMMPStreamingParam m_AMMPStreamingParam = new AMMPStreamingParam();
    public AMMPLogOptions m_AMMPLogOptions = new AMMPLogOptions();
    public AMMPClipInfo m_clipinfo = new AMMPClipInfo();
    public AMMPAudioInfo m_audioinfo = new AMMPAudioInfo();
    public AMMPVideoInfo m_videoinfo = new AMMPVideoInfo();
    public AMMPHttpInfo m_HttpInfo = new AMMPHttpInfo();
        
	public ArcAMMPJNI(IArcMessageCallback p_IMsgCallback)
    {
    	mIMsgCallback = p_IMsgCallback;
    }

	/**
	 * Forwards to the callback set in the constructor; if that callback was null, this call throws
	 * NullPointerException.
	 */
	public int Java_AMMP_Player_Notify(int lhPlayerMgr, int dwParam1, int dwParam2, int dwParam3, int dwParam4) 
	{  
        return mIMsgCallback.AMMP_Player_Notify(lhPlayerMgr,dwParam1,dwParam2,dwParam3,dwParam4);
    }
        
	public int Java_AMMP_Player_Events_Notify(int lhPlayerMgr, int dwParam1, int dwParam2) 
	{  
        return mIMsgCallback.AMMP_Player_Event_Notify(lhPlayerMgr,dwParam1,dwParam2);
    }
        
	/**
	 * Create returns the long handle that every other player method takes as lhPlayer. The info
	 * arguments are typed as plain Object.
	 */
	public native long Native_AMMP_Player_Create(String version);
    public native int Native_AMMP_Player_Destroy(long lhPlayer);
    public native int Native_AMMP_Player_Open(long lhPlayer, String pszClipURL);
    public native int Native_AMMP_Player_Close(long lhPlayer);
    public native int Native_AMMP_Player_GetClipInfo(long lhPlayer, Object pClipInfo);
    public native int Native_AMMP_Player_SetVolume(long lhPlayer,long lVolume);
    public native int Native_AMMP_Player_Play(long lhPlayer);
    public native int Native_AMMP_Player_Pause(long lhPlayer);
    public native int Native_AMMP_Player_Stop(long lhPlayer);
    public native int Native_AMMP_Player_Seek(long lhPlayer, int  dwPosition);
    public native void Native_AMMP_Player_SetSurface(long lhPlayer,Object surface,int nmode);  
    public native int Native_AMMP_Player_Refresh(long lhPlayer);
    public native int Native_AMMP_Player_SetLogOptions(long lhPlayer, Object pOpts);
    public native int Native_AMMP_Player_GetAudioInfo(long lhPlayer, Object pInfo);
    public native int Native_AMMP_Player_GetVideoInfo(long lhPlayer, Object pInfo);
    public native int Native_AMMP_Player_SetTempFilePath(long lhPlayer, String pszTempFilePath);
    public native int Native_AMMP_Player_SetDisplayRect(long lhPlayer, int dwSrcLeft, int dwSrcTop, int dwSrcRight, int dwSrcBottom, int dwDstLeft, int dwDstTop, int dwDstRight, int dwDstBottom);
    public native int Native_AMMP_Player_ShowDisplay(long lhPlayer,  int bShow);
    public native int Native_AMMP_Player_Set_Http_Info(long lhPlayer, Object pHttpInfo);
    public native void Native_AMMP_Player_SetStreamingParam(long lhPlayer, Object pStreamingParam);
    public native int Native_AMMP_Player_Query_Http_Info(long lhPlayer, Object pHttpInfo);
    public native int ARCTimerCallback(int pfnTimerProc,int pUserData);
    public native int ARCThreadProc(int pfnTimerProc,int pUserData);
        
 	   
    /**
     * libDir is joined to each file name without a separator, so "x/" gives "x/libplatform.so" but
     * "x" gives "xlibplatform.so". The four libraries load in the order listed, and a failing
     * System.load throws UnsatisfiedLinkError, so the later libraries are not loaded.
     */
    public static void loadLibrary(String libDir)
    {
    	String BLUETOOTH_LIBRARY = libDir+"libplatform.so";
    	String OPENMAX_LIBRARY = libDir+"libmv2_mpplat.so";
    	String AMMP_LIBRARY = libDir+"libmv2_playerbase.so";
    	String ARCSOFT_LIBRARY = libDir+"libJNImv2_playerbase.so";
    	
    	System.load(BLUETOOTH_LIBRARY);
    	System.load(OPENMAX_LIBRARY); 
    	System.load(AMMP_LIBRARY);  
    	System.load(ARCSOFT_LIBRARY); 
    }  
  
    /**
     * Starts the thread at once, and its run method calls the native ARCThreadProc with the two
     * ints captured here.
     */
    public Thread ARCThreadCreate(final int pfnTimerProc,final int pUserData)
    {
    	Thread hThread;
    	
		Log.e("ArcAMMPJNI","Use JAVA threads");
		Runnable ThreadProc = new Runnable()
		{
			@Override
			public void run()
			{
				ARCThreadProc(pfnTimerProc,pUserData);
			}
		};
		
		hThread =new Thread(ThreadProc);
		hThread.start();
    	
    	return hThread;
    }
    
    public int ARCThreadExit(Thread hThread)
    {
    	// Blocks the caller until the thread ends. An interrupt during the join is swallowed, and
    	// the method returns 0 either way.
    	if( hThread.isAlive() )
		{
			try{ 
				hThread.join();
			} catch(Exception e) {}
		}
    	
    	return 0;
    }
    
    public int ARCThreadDestroy(Thread hThread)
    {
        return 0;
    }
    
    /**
     * Sleeps the calling thread, whatever hThread is. An interrupt ends the sleep early, and the
     * method still returns 0.
     */
    public int ARCThreadSleep(Thread hThread, int dwSleepTime)
    {
    	try
    	{
    		Thread.sleep(dwSleepTime);
    	}catch (Exception e) {}
    	
        return 0;
    }
    
    public int ARCThreadSetPriority(Thread hThread,int dwPriority)
    {
    	try
    	{
    		// Thread.setPriority throws for values outside 1 to 10. That exception is logged, yet
    		// the method still logs OK and returns 0.
    		hThread.setPriority(dwPriority);
    	}catch (Exception e) {Log.e("error","ARCThreadSetPriority exception");}
    	
    	Log.e("info","ARCThreadSetPriority OK " + dwPriority);
    	
        return 0;
    }

    public int ARCThreadGetPriority(Thread hThread)
    {
    	int res = 0;
    	
    	try
    	{
    		// Returns 0 if getPriority throws, for example on a null thread.
    		res = hThread.getPriority();
    	}catch (Exception e) {Log.e("error","ARCThreadGetPriority exception");}
    	
    	Log.e("info","ARCThreadGetPriority OK " + res);
    	
        return res;
    }
    
	/**
	 * Synchronizes on this bridge, not on hThread, and wakes one thread waiting in
	 * ARCThreadSuspend on this object. A notify sent while no thread is waiting is lost.
	 */
	public synchronized int ARCThreadResume(Thread hThread)
    {
		notify();
    	return 0;
    }

	/**
	 * Blocks the calling thread on this object's monitor until ARCThreadResume notifies it;
	 * hThread is not used.
	 */
	public synchronized int ARCThreadSuspend(Thread hThread)
    {
		try
		{
			wait();
		}catch (InterruptedException e){e.printStackTrace();}
		
    	return 0;
    }
	
    public ARCTimer ARCTimerCreate()
    {
    	ARCTimer mARCTimer = new ARCTimer();
    	m_TimerManager.add(mARCTimer);
    	
        return mARCTimer;
    }
    
    /**
     * Returns 0 without removing the timer from m_TimerManager, so pause-all and resume-all still
     * reach it.
     */
    public int ARCTimerDestroy(ARCTimer hTimer)
    {
        return 0;
    }
    
    public int ARCTimerCancel(ARCTimer hTimer)
    {
    	// Takes the timer out of the list before cancelling it, so later pause-all and resume-all
    	// calls skip it.
    	m_TimerManager.remove(hTimer);
        return hTimer.TimerCancel();
    }
    
    public int ARCTimerSet(ARCTimer hTimer,int dwTimeElapsed,int pfnTimerProc, int pUserData)
    { 
    	int res = 0;
    	try
    	{
    		// If TimerSet throws, the exception is dropped and the method returns 0.
    		res = hTimer.TimerSet(dwTimeElapsed,pfnTimerProc,pUserData);
    	} catch (Exception e) {}
        return res;
    }
        
    public int ARCTimerSetEx(ARCTimer hTimer, int dwTimeElapsed, boolean bRepeat, int pfnTimerProc, int pUserData)
    {
        // Unlike ARCTimerSet, this call does not catch exceptions from the timer.
        return hTimer.TimerSetEx(dwTimeElapsed,bRepeat,pfnTimerProc,pUserData);
    }
    
    public void ARCTimerManagerResumeAll()
    {
    	if( m_TimerManager == null || m_TimerManager.isEmpty())
    	{
    		return;
    	}
    	
    	// The loop reads the list size once, so changing the list from another thread during the
    	// loop can shift or skip entries.
    	int count = m_TimerManager.size();
    	ARCTimer mARCTimer;
    	for(int index = 0; index < count; index ++)
    	{
    		mARCTimer = m_TimerManager.get(index);
    		
    		// message codes are handled by MPTimer
    		if( mARCTimer != null )
    			mARCTimer.sendEmptyMessage(12);
    	}
    }
    
    public void ARCTimerManagerPauseAll()
    {
    	if( m_TimerManager == null || m_TimerManager.isEmpty())
    	{
    		return;
    	}
    	
    	int count = m_TimerManager.size();
    	ARCTimer mARCTimer;
    	for(int index = 0; index < count; index ++)
    	{
    		mARCTimer = m_TimerManager.get(index);
    		
    		// message codes are handled by MPTimer
    		if( mARCTimer != null )
    		{
    			// Pending messages with code 10 are removed before code 11 is queued, so none of
    			// them is delivered after the pause request.
    			mARCTimer.removeMessages(10);
    			mARCTimer.sendEmptyMessage(11);
    		}
    	}
    }
}
