/*
 * Holds one process-wide set of mutable values that other code writes and reads through paired
 * getters and setters. The single instance is created when the class loads, so every caller sees
 * the same fields. There is no synchronization, so callers on different threads must coordinate
 * their own access.
 */
package com.caltevio.playerlib.com;

import android.os.Message;

public class AppData {
	/**
	 * Created eagerly, so getInstance never returns null.
	 */
	private static AppData ourInstance = new AppData();

	private String appName = "";
	private String googleKey = "";
	private boolean isCleanHistory = false;
	/**
	 * Stays null until setMessage is called, unlike the string fields, which start empty.
	 */
	private Message message;
	private String succFn = "";
	private String desUrl = "";
	private String userData = "";

	public static AppData getInstance() { return ourInstance; }

	private AppData() {}

	public String getAppName() {
		return appName;
	}

	public void setAppName(String appName) {
		this.appName = appName;
	}

	public String getGoogleKey() {
		return googleKey;
	}

	public void setGoogleKey(String key) {
		googleKey = key;
	}

	public boolean isCleanHistory() {
		return isCleanHistory;
	}

	public void setCleanHistory(boolean cleanHistory) {
		isCleanHistory = cleanHistory;
	}

	public Message getMessage() {
		return message;
	}

	public void setMessage(Message message) {
		this.message = message;
	}

	public String getSuccFn() {
		return succFn;
	}

	public void setSuccFn(String succFn) {
		this.succFn = succFn;
	}

	public String getDesUrl() {
		return desUrl;
	}

	public void setDesUrl(String desUrl) {
		this.desUrl = desUrl;
	}

	public String getUserData() {
		return userData;
	}

	public void setUserData(String userData) {
		this.userData = userData;
	}
}
