/*
 * Answers yes/no questions about the device from Android system services and preferences: whether
 * a network is connected and whether it is mobile, whether a location provider is on, whether
 * notifications are allowed by the system or by the app's own setting, and whether wired
 * headphones are attached. Nothing is cached, so each call reads the current state.
 */
package com.caltevio.playerlib.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.location.LocationManager;
import android.media.AudioDeviceInfo;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.preference.PreferenceManager;

import androidx.core.app.NotificationManagerCompat;

import com.caltevio.playerlib.define.PrefDefine;

public class ConnectUtil {

	private static final String TAG = ConnectUtil.class.getSimpleName();
	
	public static boolean isNetworkConnection(Context context)
	{
		ConnectivityManager manager = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
		boolean inNetwork = false;
		
		// A missing connectivity service is treated like no connection and gives false.
		if(manager != null)
		{
			NetworkInfo info = manager.getActiveNetworkInfo();
			if(info != null && info.isConnected()) inNetwork = true;
		}
		return inNetwork;
	}
	
	public static boolean isNetworkMobile(Context context)
	{
		ConnectivityManager manager = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = manager.getActiveNetworkInfo();
		// Only a connected active network of TYPE_MOBILE counts, so Wi-Fi or no active network
		// gives false.
		if(info != null && info.isConnected() && info.getType() == ConnectivityManager.TYPE_MOBILE) return true;
		return false;
	}
	
	public static boolean isGps(Context context)
	{
		LocationManager manager = (LocationManager)context.getSystemService(Context.LOCATION_SERVICE);
		// Either the GPS or the network provider being enabled is enough, so a device with only
		// network location still returns true.
		if(manager.isProviderEnabled(LocationManager.GPS_PROVIDER) || manager.isProviderEnabled(LocationManager.NETWORK_PROVIDER))
			return true;
		return false;
	}
	
	public static boolean isNotificationAppOps(Context context)
	{
		NotificationManagerCompat manager = NotificationManagerCompat.from(context);
		return manager.areNotificationsEnabled();
	}

	public static boolean isNotificationLocal(Context context)
	{
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		// An unset preference counts as enabled, so notifications stay on until false is stored.
		return prefs.getBoolean(PrefDefine.GCM_SETTING, true);
	}

	public static boolean isWiredHeadsetOn(Context context) {
		AudioManager manager = (AudioManager)context.getSystemService(Context.AUDIO_SERVICE);
		
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			// Output devices are listed, so headphones without a microphone count as well.
			AudioDeviceInfo[] devices = manager.getDevices(AudioManager.GET_DEVICES_OUTPUTS);
			for (AudioDeviceInfo device: devices) { 
				if (device.getType() == AudioDeviceInfo.TYPE_WIRED_HEADSET
						|| device.getType() == AudioDeviceInfo.TYPE_WIRED_HEADPHONES) {
					return true; 
				}
			}
			return false;
		} 
		// Below API 23 the device list is not queried and the method reports no headset.
		return false;
	}
	
}
