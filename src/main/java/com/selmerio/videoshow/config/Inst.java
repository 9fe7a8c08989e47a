package com.selmerio.videoshow.config;

import android.app.Application;
import android.content.Context;

import com.selmerio.videoshow.consts.AndroidUtil;
import com.selmerio.videoshow.engine.AppEngine;
import com.selmerio.videoshow.engine.Msg;
import com.selmerio.videoshow.interfaces.IAppStatusCallback;
import com.selmerio.videoshow.interfaces.IMsg;
import com.selmerio.videoshow.interfaces.INetworkCallback;
import com.selmerio.videoshow.interfaces.ISdCardCallback;
import com.selmerio.videoshow.log.Alog;
import com.selmerio.videoshow.sns.FriendInfo;

import java.util.HashMap;
import java.util.List;

/**
 * Lazily created app-wide holder for connectivity, sdcard and session state, plus the callbacks
 * that keep that state current.
 */
public class Inst {
    /** Instance **/
    private static Inst mInstance = null;

    public static Inst Instance() {
        if (null == mInstance) {
            mInstance = new Inst();
        }
        return mInstance;
    }

    /**
     * The next Instance() call builds a fresh object with a new InstConfig, so mApplication is
     * null again and the sdcard state is re-read. Old references keep the old object.
     */
    public static void Release() {
        if (null != mInstance) {
            mInstance = null;
        }
    }
    
    public final String TAG = Alog.registerMod(Inst.class.getSimpleName());

    public AppEngine mAppEngine = null;                                 // App Engine
    /**
     * Field initializers run before the constructor body, so mInstConfig already exists when the
     * constructor sets mbSdcardAvailable.
     */
    public InstConfig mInstConfig = new InstConfig();               // Instance Config
    /**
     * These inner callbacks are bound to this Inst and update only its mInstConfig, even after
     * Release().
     */
    public ISdCardCallback mevtSdcardCallback = new SdcardCallback();   // Event callback of sdcard
    public IAppStatusCallback mevtAppStatusCallback = new AppStatusCallback();  // Event callback of app status
    public INetworkCallback mevtNetworkCallback = new NetworkCallback();    // Event callback of network

    /* Inner Class of Instance Config */
    public class InstConfig {
        public List<FriendInfo> mlistFriends = null;                    // Friends to which video can be shared
        public HashMap<String, String> mhmSite = null;                      // Sites where user can share

        public boolean mbWifiConnected = false;                             // whether wifi is connected
        public boolean mbDataConnected = false;                             // whether mobile network(GPRS/3G) is connected
        public boolean mbRoaming = false;                                   // whether mobile network is doing roaming
        public boolean mbBackground = false;                                // Background mode
        public boolean mbSdcardAvailable = false;                           // Check whether sdcard is available
        public boolean mbStartigActivity = false;                           // Check whether some activity is starting
        public boolean mbLogin = false;                                     // Toggle for login action
        public boolean mbLogout = false;                                    // Toggle for logout action

        public Context mTopContext;
        public Application mApplication = null;                         // Application context
        public boolean mbShareUnsupportVideoNotification = true;            // Notification of unsupport video share
        public boolean mbGetVideoSourcebyClient = true;                     // Get video source file at client side
        public boolean mbIsCalling = false;                                 // Check whether phone is calling
    }

    /* Inner Class for SdCardCallback */
    public class SdcardCallback implements ISdCardCallback {
        /**
         * Mounting alone does not mark the card available; that happens only in onFinishScan.
         */
        @Override
        public void onMount() {
        }

        @Override
        public void onUnMount() {
            // The flag is updated even when no message pump exists, so state stays correct before
            // the engine starts.
            mInstConfig.mbSdcardAvailable = false;

            // Close the thumbnail file
            AndroidUtil.closeMiniThumbFile();

            if (null != AppEngine.mMsgPump) {
                AppEngine.mMsgPump.dispatch(new Msg(IMsg.TYPE.EVENT_SDCARD_NOTAVALAIBLE, 0, 0, null));
            }
        }

        @Override
        public void onFinishScan() {
            mInstConfig.mbSdcardAvailable = true;

            if (null != AppEngine.mMsgPump) {
                AppEngine.mMsgPump.dispatch(new Msg(IMsg.TYPE.EVENT_SDCARD_AVALAIBLE, 0, 0, null));
            }
        }

        @Override
        public void onEject() {
            mInstConfig.mbSdcardAvailable = false;

            // Close the thumbnail file
            AndroidUtil.closeMiniThumbFile();

            if (null != AppEngine.mMsgPump) {
                AppEngine.mMsgPump.dispatch(new Msg(IMsg.TYPE.EVENT_SDCARD_NOTAVALAIBLE, 0, 0, null));
            }
        }
    }

    /** Private Constructor */
    private Inst() {
        Alog.i(TAG, "Construct PageConfig");

        // Initialize the sdcard state
        mInstConfig.mbSdcardAvailable = AndroidUtil.isSDCardAvailable();
    }

    /* Inner Callback Class for AppStatusCallback */
    public class AppStatusCallback implements IAppStatusCallback {
        @Override
        public void onBackground(boolean bBackground) {
            mInstConfig.mbBackground = bBackground;
        }
    }

    /* Inner Callback Class for NetworkCallback */
    public class NetworkCallback implements INetworkCallback {
        /**
         * Wifi and mobile data share the same EVENT_WIFI_* messages, so an event is sent only when
         * overall connectivity changes. For example, if data is up and wifi connects, nothing is
         * sent. A repeated onWifiConnected(true) also sends nothing.
         */
        @Override
        public void onWifiConnected(boolean bConnect) {
            // This must be read before the overwrite below, or every transition would look like no
            // change.
            boolean bConnectPre = mInstConfig.mbWifiConnected; // Keep the previous state
            mInstConfig.mbWifiConnected = bConnect;

            if (bConnect) {
                if (null != AppEngine.mMsgPump) {
                    // Off-to-on while data is down means the device just went online.
                    if (!bConnectPre && !mInstConfig.mbDataConnected) {
                        AppEngine.mMsgPump.dispatch(new Msg(IMsg.TYPE.EVENT_WIFI_AVALAIBLE, 0, 0, null));
                    }
                }
            } else {
                if (null != AppEngine.mMsgPump) {
                    // On-to-off while data is down means the device just went offline.
                    if (bConnectPre && !mInstConfig.mbDataConnected) {
                        AppEngine.mMsgPump.dispatch(new Msg(IMsg.TYPE.EVENT_WIFI_NOTAVALAIBLE, 0, 0, null));
                    }
                }
            }
        }

        @Override
        public void onRoaming(boolean bRoaming) {
            mInstConfig.mbRoaming = bRoaming;
        }

        /**
         * Mirror of onWifiConnected with the roles of wifi and data swapped.
         */
        @Override
        public void onDataConnected(boolean bConnect) {
            Alog.i(TAG, "onDataConnected");
            boolean bConnectPre = mInstConfig.mbDataConnected; // Keep the previous state
            mInstConfig.mbDataConnected = bConnect;

            if (bConnect) {
                if (null != AppEngine.mMsgPump) {
                    if (!bConnectPre && !mInstConfig.mbWifiConnected) {
                        AppEngine.mMsgPump.dispatch(new Msg(IMsg.TYPE.EVENT_WIFI_AVALAIBLE, 0, 0, null));
                    }
                }
            } else {
                if (null != AppEngine.mMsgPump) {
                    if (bConnectPre && !mInstConfig.mbWifiConnected) {
                        AppEngine.mMsgPump.dispatch(new Msg(IMsg.TYPE.EVENT_WIFI_NOTAVALAIBLE, 0, 0, null));
                    }
                }
            }
        }
    }
}
