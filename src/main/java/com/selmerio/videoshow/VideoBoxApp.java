/*
 * Application class that, at startup, stores itself in Inst's config and connects system events to
 * Inst's callbacks. Roaming is reported once from TelephonyManager and then again on every
 * service-state change through TeleListener. A single receiver forwards wifi connectivity and
 * sdcard mount, unmount, scan-finished and eject broadcasts to Inst's network and sdcard
 * callbacks.
 */
package com.selmerio.videoshow;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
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
		
		// Stored first, so code that reads resources through mApplication, such as the Status
		// list's row colors, finds it set.
		Inst.Instance().mInstConfig.mApplication = this;
		// The listener is kept in a field and subscribed to service-state changes, which are
		// passed to checkRoaming.
		registerTeleLister(mTeleListener = new TeleListener());
		// Reports the current roaming state right away rather than waiting for a service-state
		// change.
		initRoaming();	
		registerReceiver(mSystemReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
		IntentFilter sdcard = new IntentFilter(Intent.ACTION_MEDIA_MOUNTED);
		sdcard.addAction(Intent.ACTION_MEDIA_UNMOUNTED);
		sdcard.addAction(Intent.ACTION_MEDIA_SCANNER_FINISHED);
		sdcard.addAction(Intent.ACTION_MEDIA_EJECT);
		// Media broadcasts carry a file: data URI. Without a data scheme the filter would not
		// match them.
		sdcard.addDataScheme("file");
		registerReceiver(mSystemReceiver, sdcard);
	}
	
	/**
	 * Wifi and sdcard changes reach Inst's callbacks for as long as the app runs; mobile data comes
	 * through VideoBox.updateDataState.
	 */
	private BroadcastReceiver mSystemReceiver = new BroadcastReceiver()
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if (ConnectivityManager.CONNECTIVITY_ACTION.equals(action))
			{
				// Any connectivity change is reduced to whether wifi is connected. A null wifi
				// NetworkInfo counts as not connected.
				NetworkInfo wifi = ((ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE)).getNetworkInfo(ConnectivityManager.TYPE_WIFI);
				Inst.Instance().mevtNetworkCallback.onWifiConnected(null != wifi && wifi.isConnected());
			}
			else if (Intent.ACTION_MEDIA_MOUNTED.equals(action))
				Inst.Instance().mevtSdcardCallback.onMount();
			else if (Intent.ACTION_MEDIA_UNMOUNTED.equals(action))
				Inst.Instance().mevtSdcardCallback.onUnMount();
			else if (Intent.ACTION_MEDIA_SCANNER_FINISHED.equals(action))
				Inst.Instance().mevtSdcardCallback.onFinishScan();
			else if (Intent.ACTION_MEDIA_EJECT.equals(action))
				Inst.Instance().mevtSdcardCallback.onEject();
		}
	};
	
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
	
	/**
	 * Passes the roaming flag from each new ServiceState to the same callback that initRoaming
	 * uses.
	 */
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
