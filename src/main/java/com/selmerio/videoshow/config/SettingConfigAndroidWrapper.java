/*
 * Saves SettingConfig fields to a private SharedPreferences file and loads them back, along with
 * two flags in Inst's shared InstConfig. Both methods use
 * Inst.Instance().mInstConfig.mApplication, so it must be set before SettingConfig.Instance() is
 * first called. The write() method clears the welcome flag that read() checks for a first start.
 */
package com.selmerio.videoshow.config;

import android.content.Context;
import android.content.SharedPreferences;

import com.selmerio.videoshow.consts.Global;

class SettingConfigAndroidWrapper extends SettingConfig {
    private final static String PREFERENCE_FILE = "com_selmerio_videoshow_prefs";

    @Override
    public int read() {
        SharedPreferences sp = Inst.Instance().mInstConfig.mApplication.getSharedPreferences(PREFERENCE_FILE, Context.MODE_PRIVATE);

        mstrServerName = sp.getString("svr_name", "http://203.0.113.9/videobox/rest?");
        // Empty-string defaults keep the length() checks below from seeing null on a fresh
        // install.
        mstrAccount = sp.getString("usr_name", "");
        mstrPasswd = sp.getString("usr_pwd", "");

        mbAllowRoaming = sp.getBoolean("net_allow_roaming", false);
        mbOnlyWifi = sp.getBoolean("only_wifi", false);
        mbShowTips = sp.getBoolean("show_tips", true);

        // Only internal builds load a stored website; other builds always get the fixed list, and
        // write() never saves it.
        if (Global.INTERNAL_VERSION) {
            mstrWebsite = sp.getString("website", Global.SDI_ON_SERVER_YOUKU);
        } else {
            mstrWebsite = "1003,1010";
        }

        Inst.Instance().mInstConfig.mbLogout = sp.getBoolean("logout_manual", true);
        Inst.Instance().mInstConfig.mbShareUnsupportVideoNotification = sp.getBoolean("unsupport_notification", true);

        // Check whether it is the first startup
        boolean bWelcome = sp.getBoolean("welcome", true);
        // Example: on a first run nothing is stored, so welcome is true and account is "", giving
        // 1; once write() has stored welcome=false, this returns 0 even with an empty account.
        if (bWelcome && (0 == mstrAccount.length() || 0 == mstrPasswd.length())) {
            return 1;
        }

        return 0;
    }

    @Override
    public int write() {
        SharedPreferences sp = Inst.Instance().mInstConfig.mApplication.getSharedPreferences(PREFERENCE_FILE, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();

        // Null is saved as "", so a later read() returns "" for the server name instead of its
        // default.
        editor.putString("svr_name", mstrServerName == null? "" : mstrServerName);
        editor.putString("usr_name", mstrAccount == null? "" : mstrAccount);
        editor.putString("usr_pwd", mstrPasswd == null? "" : mstrPasswd);

        editor.putBoolean("net_allow_roaming", mbAllowRoaming);
        editor.putBoolean("only_wifi", mbOnlyWifi);
        editor.putBoolean("show_tips", mbShowTips);

        if (Global.INTERNAL_VERSION) {
            editor.putString("website", mstrWebsite);
        }

        editor.putBoolean("welcome", false);
        editor.putBoolean("logout_manual", Inst.Instance().mInstConfig.mbLogout);
        editor.putBoolean("unsupport_notification", Inst.Instance().mInstConfig.mbShareUnsupportVideoNotification);

        editor.commit();

        return 0;
    }
}
