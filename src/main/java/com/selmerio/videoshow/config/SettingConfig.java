/*
 * Holds user settings in memory behind a lazily created singleton: Instance() builds the
 * Android-backed subclass and calls read() once to load stored values before handing it out. The
 * get and put methods only touch these fields, so changes reach storage only when write() on the
 * subclass is called. Release() drops the object, and the next Instance() re-reads storage.
 */
package com.selmerio.videoshow.config;

import com.selmerio.videoshow.interfaces.ISettingConfig;
import com.selmerio.videoshow.log.Alog;

public abstract class SettingConfig implements ISettingConfig {
    /** Instance **/
    private static ISettingConfig mInstance = null;

    public static ISettingConfig Instance() {
        if (null == mInstance) {
            mInstance = new SettingConfigAndroidWrapper();
            // read() runs only when the object is created, and its first-start result is discarded
            // here.
            mInstance.read();
        }
        return mInstance;
    }

    public static void Release() {
        // Any put changes not yet saved with write() are lost, because the next Instance() reloads
        // from storage.
        if (null != mInstance) {
            mInstance = null;
        }
    }

    public final String TAG = Alog.registerMod(SettingConfig.class.getSimpleName());

    /**
     * These defaults hold only until read() overwrites them from stored preferences.
     */
    protected boolean mbShowTips = true;            // whether show tips
    protected boolean mbOnlyWifi = false;           // whether to use wifi only
    protected boolean mbAllowRoaming = false;       // whether allow roaming
    protected boolean mbBackgroundTrans = false;
    protected String mstrWebsite = null;            // Chosen website ids, comma-separated

    protected String mstrServerName;
    protected String mstrAccount;
    protected String mstrPasswd;

    /** Protected Constructor */
    protected SettingConfig() {
        Alog.i(TAG, "Construct PageConfig");
    }

    /** Interface Implementation **/
    @Override
    public String getWebsites() {
        return mstrWebsite;
    }

    @Override
    public void putWebsites(String strWebsites) {
        mstrWebsite = strWebsites;
    }

    @Override
    public boolean getShowTips() {
        return mbShowTips;
    }

    @Override
    public void putShowTips(boolean bShow) {
        // Same effect as assigning bShow directly.
        if (bShow) {
            mbShowTips = true;
        } else {
            mbShowTips = false;
        }
    }

    @Override
    public String getServerName() {
        return mstrServerName;
    }

    @Override
    public int putServerName(String strServer) {
        // Always returns 0; unlike putAccount, null is accepted and stored.
        mstrServerName = strServer;
        return 0;
    }

    @Override
    public String getAccount() {
        return mstrAccount;
    }

    @Override
    public boolean getAllowRoaming() {
        return mbAllowRoaming;
    }

    @Override
    public boolean getOnlyWifi() {
        return mbOnlyWifi;
    }

    @Override
    public String getPassword() {
        return mstrPasswd;
    }

    @Override
    public int putAccount(String strAccount) {
        // A null account is ignored and the old value kept, so this cannot clear the account; pass
        // an empty string instead.
        if (strAccount != null) {
            mstrAccount =strAccount;
        }

        return 0;
    }

    @Override
    public int putAllowRoaming(boolean roaming) {
        mbAllowRoaming = roaming;

        return 0;
    }

    @Override
    public int putOnlyWifi(boolean onlyWifi) {
        mbOnlyWifi = onlyWifi;

        return 0;
    }

    @Override
    public int putPassword(String strPasswd) {
        // Same null rule as putAccount: null leaves the stored password unchanged.
        if (strPasswd != null) {
            mstrPasswd =strPasswd;
        }

        return 0;
    }
}
