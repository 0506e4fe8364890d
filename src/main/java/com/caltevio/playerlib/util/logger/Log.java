/*
 * Static pass-throughs to android.util.Log that keep the same tag, level and throwable.
 */
package com.caltevio.playerlib.util.logger;

/**
 * The app's log wrapper; every call is handed on to android.util.Log.
 */
public class Log {

	public static void d(String tag, String msg) {
		// String.valueOf turns a null message into the text "null", so a null never reaches
		// android.util.Log.
		android.util.Log.d(tag, String.valueOf(msg));
	}

	public static void i(String tag, String msg) {
		android.util.Log.i(tag, String.valueOf(msg));
	}

	public static void v(String tag, String msg) {
		android.util.Log.v(tag, String.valueOf(msg));
	}

	public static void e(String tag, String msg) {
		android.util.Log.e(tag, String.valueOf(msg));
	}

	public static void e(String tag, String msg, Throwable tr) {
		android.util.Log.e(tag, String.valueOf(msg), tr);
	}
}
