// Stand-in for the vendor's player binding, not the real one: the timer the native player arms
// through ArcAMMPJNI. It runs on the main looper, since the native threads that create timers have
// no Looper, and hands its procedure and user data back to TimerCallback when it fires.
// Messages: 10 fires the timer, 11 pauses it, 12 resumes it.
package arcsoft.android.ArcAMMPJNI;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

public abstract class MPTimer extends Handler
{
	private int miTimeElapsed = 0;
	private boolean mbRepeat = false;
	private int miTimerProc = 0;
	private int miUserData = 0;
	private boolean mbArmed = false;
	private boolean mbPaused = false;

	public MPTimer()
	{
		super(Looper.getMainLooper());
	}

	public abstract void TimerCallback(int pfnTimerProc,int pUserData);

	public int TimerSet(int dwTimeElapsed,int pfnTimerProc,int pUserData)
	{
		return TimerSetEx(dwTimeElapsed,false,pfnTimerProc,pUserData);
	}

	// A new setting replaces the pending one.
	public int TimerSetEx(int dwTimeElapsed,boolean bRepeat,int pfnTimerProc,int pUserData)
	{
		removeMessages(10);
		miTimeElapsed = dwTimeElapsed;
		mbRepeat = bRepeat;
		miTimerProc = pfnTimerProc;
		miUserData = pUserData;
		mbArmed = true;
		mbPaused = false;
		sendEmptyMessageDelayed(10,dwTimeElapsed);
		return 0;
	}

	public int TimerCancel()
	{
		removeMessages(10);
		removeMessages(11);
		removeMessages(12);
		mbArmed = false;
		mbPaused = false;
		return 0;
	}

	@Override
	public void handleMessage(Message msg)
	{
		switch (msg.what)
		{
		case 10:
			// The next round is queued before the callback runs, so a callback that cancels or
			// sets the timer again replaces it.
			if (mbRepeat)
				sendEmptyMessageDelayed(10,miTimeElapsed);
			else
				mbArmed = false;
			TimerCallback(miTimerProc,miUserData);
			break;
		case 11:
			removeMessages(10);
			mbPaused = true;
			break;
		case 12:
			// A resumed timer waits its full time again.
			if (mbArmed && mbPaused)
			{
				mbPaused = false;
				sendEmptyMessageDelayed(10,miTimeElapsed);
			}
			break;
		}
	}
}
