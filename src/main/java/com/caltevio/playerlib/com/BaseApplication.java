/*
 * Application subclass that keeps process-wide static state (current activity, package name,
 * version code, device id) and lazily built shared services. onCreate must run before the static
 * getters return useful values. It publishes the instance, reads the version code, and loads or
 * derives a device id. That id is persisted in the default shared preferences, so later launches
 * reuse the same value.
 */
package com.caltevio.playerlib.com;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.wifi.WifiManager;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.webkit.WebView;

import androidx.core.content.pm.PackageInfoCompat;

import com.caltevio.playerlib.define.PrefDefine;
import com.caltevio.playerlib.util.Gps.SharedPreManager;
import com.caltevio.playerlib.util.Gps.http.HttpService;
import com.caltevio.playerlib.util.logger.Log;

import java.io.UnsupportedEncodingException;
import java.util.HashSet;
import java.util.List;
import java.util.UUID;

public class BaseApplication extends Application {

	private static final String TAG = BaseApplication.class.getSimpleName();
	/**
	 * BaseActivity sets this on resume and clears it on destroy; it is volatile so that a write is
	 * visible to reads on other threads.
	 */
	private static volatile Activity currentActivity = null;
	private static String packageName;
	private static String uuid;
	private static String verCode;
	private static volatile BaseApplication instance;
	private SharedPreferences sharedPreferences;
	private HttpService httpService;
	private WebView rootWebView;
	private String defaultTargetUrl;
	private SharedPreManager sharedPreManager;
	private boolean backProcess = false;
	private List<String> longNameList;

	public static Activity getCurrentActivity() {
		Log.d(TAG, "++ currentActivity : " + (currentActivity != null ? currentActivity.getClass().getSimpleName() : ""));
		return currentActivity;
	}

	public static void setCurrentActivity(Activity currentActivity) {
		BaseApplication.currentActivity = currentActivity;
	}

	public static String getUUID() {
		return uuid;
	}

	public static String getVerCode(){
		return verCode;
	}

	/**
	 * Throws instead of returning null when called before onCreate has assigned the instance.
	 */
	public static BaseApplication getBaseApplicationContext() {
		if (instance == null)
			throw new IllegalStateException("this application does not inherit com.kakao.GlobalApplication");
		return instance;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		instance = this;

		packageName = getPackageName();
		AppData.getInstance().setAppName(getApplicationInfo().loadLabel(getPackageManager()).toString());

		sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);

		try {
			PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
			// The long version code is narrowed to int and then formatted, so 123 becomes "123".
			// If the package lookup fails, verCode stays null.
			verCode = String.valueOf((int) PackageInfoCompat.getLongVersionCode(pInfo));
		} catch (PackageManager.NameNotFoundException e) {
			Log.e(getClass().getSimpleName(), "NameNotFoundException : " + e.getMessage());
		}

		// The id is generated only once. After it is stored under DEVICE_ID, later launches read
		// it back here and skip the derivation.
		uuid = sharedPreferences.getString(PrefDefine.DEVICE_ID, null);
		if (uuid == null) {
			// Prefixing "" turns a null result into the text "null", so str is never null. A given
			// ANDROID_ID always maps to the same name-based UUID.
			String str = "" + Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
			UUID randomUUID = null;
			try {
				// One specific ANDROID_ID value is not used. In that case the Wi-Fi MAC address is
				// used instead, or a random UUID when no address is returned.
				if (!"9774d56d682e549c".equals(str)) {
					randomUUID = UUID.nameUUIDFromBytes(str.getBytes("utf-8"));
				} else {
					final String macAddress = ((WifiManager) getSystemService(Context.WIFI_SERVICE)).getConnectionInfo().getMacAddress();
					randomUUID = macAddress != null ? UUID.nameUUIDFromBytes(macAddress.getBytes("utf-8")) : UUID.randomUUID();
				}
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
			// randomUUID stays null only if the UTF-8 encoding call throws. Then nothing is saved
			// and uuid remains null.
			if (randomUUID != null) {
				uuid = randomUUID.toString();
				setSharedPreferences(PrefDefine.DEVICE_ID, uuid);
			}
		}
	}

	public SharedPreferences getSharedPreferences() {
		if (sharedPreferences == null) {
			sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
		}
		return sharedPreferences;
	}

	/**
	 * commit writes synchronously. Values that are not Boolean, String or Integer, including null,
	 * are silently ignored.
	 */
	public void setSharedPreferences(final String key, final Object object) {
		if (sharedPreferences == null) {
			sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
		}
		if (object instanceof Boolean) {
			sharedPreferences.edit().putBoolean(key, (Boolean)object).commit();
		} else if (object instanceof String) {
			sharedPreferences.edit().putString(key, String.valueOf(object)).commit();
		} else if (object instanceof Integer) {
			sharedPreferences.edit().putInt(key, (Integer) object).commit();
		}
	}

	public void setSharedPreferences(final String key, final HashSet<String> set) {
		if (sharedPreferences == null) {
			sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
		}
		sharedPreferences.edit().putStringSet(key, set).commit();
	}

	public static String getAppPackageName() {
		return packageName;
	}

	/**
	 * Built on first use with the application context, then reused for every caller.
	 */
	public HttpService getHttpService() {
		if (httpService == null) {
			httpService = new HttpService(getApplicationContext());
		}
		return httpService;
	}

	public WebView getRootWebView() {
		return rootWebView;
	}

	public void setRootWebView(WebView rootWebView) {
		this.rootWebView = rootWebView;
	}

	public String getDefaultTargetUrl() {
		return defaultTargetUrl;
	}

	public void setDefaultTargetUrl(String defaultTargetUrl) {
		this.defaultTargetUrl = defaultTargetUrl;
	}

	public SharedPreManager getSharedPreManager() {
		return sharedPreManager;
	}

	public void setSharedPreManager(SharedPreManager sharedPreManager) {
		this.sharedPreManager = sharedPreManager;
	}

	public boolean isBackProcess() {
		return backProcess;
	}

	public void setBackProcess(boolean backProcess) {
		this.backProcess = backProcess;
	}

	public List<String> getLongNameList() {
		return longNameList;
	}

	public void setLongNameList(List<String> longNameList) {
		this.longNameList = longNameList;
	}

}
