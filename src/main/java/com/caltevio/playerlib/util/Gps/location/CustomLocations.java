/*
 * Wraps one activity's LocationManager. checkLocationServicesStatus says whether GPS or network
 * location is on. The dialog sends the user to the system location settings for a result under
 * GPS_ENABLE_REQUEST_CODE. getCurrentLocation stores positions through saveLocation. One call can
 * store a position more than once: first the newest cached fix, then each fresh fix as the
 * listener receives it. So the stored value ends up as whichever arrived last.
 */
package com.caltevio.playerlib.util.Gps.location;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;
import android.provider.Settings;

import com.caltevio.playerlib.util.Gps.SharedPreManager;

/**
 * Location services state, the dialog that opens their settings, and the device's position,
 * which is kept in SharedPreManager.
 */
public class CustomLocations {
    /**
     * The code GPSCheckActivity.onActivityResult resumes on when the settings screen returns.
     */
    public static final int GPS_ENABLE_REQUEST_CODE = 100;

    /**
     * The order matters only for ties. A later fix must be strictly newer to win, so a GPS fix
     * with the same time as a network fix is kept.
     */
    private static final String[] PROVIDERS = {LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER};

    private final Activity activity;
    private final LocationManager locationManager;

    /**
     * A single listener serves every request. Only onLocationChanged acts; the provider callbacks
     * do nothing.
     */
    private final LocationListener locationListener = new LocationListener() {
        @Override
        public void onLocationChanged(Location location) {
            saveLocation(location);
        }

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {
        }

        @Override
        public void onProviderEnabled(String provider) {
        }

        @Override
        public void onProviderDisabled(String provider) {
        }
    };

    public CustomLocations(Activity activity) {
        this.activity = activity;
        locationManager = (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);
    }

    public boolean checkLocationServicesStatus() {
        // Either provider being enabled is enough for true.
        return locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)
                || locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
    }

    public void showDialogForLocationServiceSetting() {
        new AlertDialog.Builder(activity)
                .setTitle("위치 서비스 비활성화")
                .setMessage("앱을 사용하기 위해서는 위치 서비스가 필요합니다.\n위치 설정을 수정하실래요?")
                .setCancelable(true)
                .setPositiveButton("설정", (dialog, id) -> activity.startActivityForResult(
                        new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS), GPS_ENABLE_REQUEST_CODE))
                .setNegativeButton("취소", (dialog, id) -> dialog.cancel())
                .show();
    }

    /**
     * Stores the newest last known fix of the enabled providers at once and asks each of them for
     * a fresh one, which is stored when it comes.
     */
    public void getCurrentLocation() {
        Location newest = null;
        for (String provider : PROVIDERS) {
            // A disabled provider is neither read nor asked for an update, so with both off
            // nothing is stored.
            if (!locationManager.isProviderEnabled(provider)) continue;

            Location last = locationManager.getLastKnownLocation(provider);
            // Example: GPS last fix at time 1000 and network last fix at 1500. GPS is taken first,
            // then network replaces it because 1500 > 1000.
            if (last != null && (newest == null || last.getTime() > newest.getTime())) {
                newest = last;
            }
            // Updates are delivered on the main looper, so the listener's saveLocation runs on the
            // main thread. The caller must already hold location permission, or the platform
            // throws SecurityException.
            locationManager.requestSingleUpdate(provider, locationListener, Looper.getMainLooper());
        }
        if (newest != null) {
            saveLocation(newest);
        }
    }

    private void saveLocation(Location location) {
        SharedPreManager manager = SharedPreManager.getInstance(activity);
        // The value is stored via String.valueOf, for example 35.566 becomes "35.566".
        manager.setLatitude(String.valueOf(location.getLatitude()));
        manager.setLongitude(String.valueOf(location.getLongitude()));
    }
}
