package com.selmerio.videoshow;

import android.app.Application;
import android.content.Context;
import android.telephony.PhoneStateListener;
import android.telephony.ServiceState;
import android.telephony.TelephonyManager;

import com.selmerio.videoshow.config.Inst;
import com.selmerio.videoshow.log.Alog;

public class VideoBoxApp  extends Application
{
	private static final String TAG = Alog.registerMod("VideoBoxApp");
	TeleListener mTeleListener;
	
	@Override
	public void onCreate() 
	{
		super.onCreate();	
		
		Inst.Instance().mInstConfig.mApplication = this;
		registerTeleLister(mTeleListener = new TeleListener());
		initRoaming();	
	}
	
	@Override
	public void onTerminate() 
	{
		super.onTerminate();
		mTeleListener = null;
	}
	
	@Override
	public void onLowMemory()
	{
		super.onLowMemory();
    	Alog.e(TAG,"================memory===================");        
	}

	public void registerTeleLister(TeleListener telListener)
	{
		Alog.i(TAG, "registerTeleLister");
		TelephonyManager Tel = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);		
		Tel.listen(telListener, PhoneStateListener.LISTEN_SERVICE_STATE);
	}

	public void initRoaming()
	{
		TelephonyManager mTelephonyMgr = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);	
		
		boolean bRoaming = mTelephonyMgr.isNetworkRoaming();
		
		Inst.Instance().mevtNetworkCallback.onRoaming(bRoaming);
		
		Alog.i(TAG, "initRoaming mSysConfig.mbRoaming is " + bRoaming);
	}
	
	public void checkRoaming(ServiceState serviceState)	
	{
		boolean bRoaming = serviceState.getRoaming();
		
		Inst.Instance().mevtNetworkCallback.onRoaming(bRoaming);
		
		Alog.i(TAG, "checkRoaming mSysConfig.mbRoaming is " + bRoaming);
	}
			
	public class TeleListener extends PhoneStateListener 
	{
		public void onServiceStateChanged(ServiceState serviceState)
		{	
			super.onServiceStateChanged(serviceState);
			
			Alog.i(TAG, "onServiceStateChanged");
			
			checkRoaming(serviceState);
		}
	}
}
