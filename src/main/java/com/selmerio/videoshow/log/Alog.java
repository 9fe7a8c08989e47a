/*
 * Writes tagged messages at five levels (info, debug, verbose, error and warning) to both standard
 * output and the Android log, each with a level prefix. Each method does nothing unless mbLog is
 * true. registerMod returns its argument unchanged so callers can use it to set a tag.
 */
package com.selmerio.videoshow.log;

import android.util.Log;

public class Alog {
	/**
	 * This is a compile-time constant, and as false it turns off every log method below.
	 */
	public static final boolean mbLog = false;
	public static String registerMod(String modName) {
		return modName;
	}
	
	public static void i(String tag, String message){
		if (mbLog) {
			System.out.println("[INFO] " + tag +": " + message);
			Log.i(tag, message);
		}
	}
	public static void d(String tag, String message){
		if (mbLog) {
			System.out.println("[DEBUG] " + tag +": " + message);
			Log.d(tag, message);
		}
	}
	public static void v(String tag, String message){
		if (mbLog) {
			System.out.println("[VERBOSE] " + tag +": " + message);
			Log.v(tag, message);
		}
	}
	public static void e(String tag, String message){
		if (mbLog) {
			System.out.println("[ERROR] " + tag +": " + message);
			Log.e(tag, message);
		}
	}
	public static void w(String tag, String message){
		if (mbLog) {
			System.out.println("[WARNING] " + tag +": " + message);
			Log.w(tag, message);
		}
	}
}
