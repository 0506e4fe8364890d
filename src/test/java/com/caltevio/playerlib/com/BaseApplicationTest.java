/*
 * Checks how BaseApplication derives its device id. onCreate turns the Android id into a
 * name-based UUID and stores it under "device_id" in the default preferences. On later runs it
 * reuses the stored value even when the Android id has changed. For one particular Android id, the
 * id is derived from the wifi MAC address instead. setUp removes the stored id so that each test
 * starts as a first launch.
 */
package com.caltevio.playerlib.com;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.SharedPreferences;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.preference.PreferenceManager;
import android.provider.Settings;

import com.caltevio.TestHost;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowWifiInfo;

import java.nio.charset.StandardCharsets;
import java.util.UUID;

/**
 * The device id of the application from the manifest: derived on the first launch, then kept.
 */
@RunWith(RobolectricTestRunner.class)
public class BaseApplicationTest {

    private BaseApplication app;
    private SharedPreferences prefs;

    @Before
    public void setUp() {
        app = (BaseApplication) TestHost.app();
        prefs = PreferenceManager.getDefaultSharedPreferences(app);
        prefs.edit().remove("device_id").commit();
    }

    private void androidId(String id) {
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, id);
    }

    /**
     * Gives the expected value: a name-based (MD5, version 3) UUID of the source text's UTF-8
     * bytes.
     */
    private static String nameUuid(String text) {
        return UUID.nameUUIDFromBytes(text.getBytes(StandardCharsets.UTF_8)).toString();
    }

    @Test
    public void deviceIdIsDerivedOnceAndKept() {
        androidId("5a1b2c3d4e5f6a7b");
        app.onCreate();
        assertEquals(nameUuid("5a1b2c3d4e5f6a7b"), BaseApplication.getUUID());
        assertEquals(BaseApplication.getUUID(), prefs.getString("device_id", null));

        // The Android id changes and onCreate runs again, but the id stays the same because the
        // stored "device_id" is used first.
        androidId("0f0e0d0c0b0a0908");
        app.onCreate();
        assertEquals(nameUuid("5a1b2c3d4e5f6a7b"), BaseApplication.getUUID());
    }

    @Test
    public void theSharedBrokenAndroidIdFallsBackToTheWifiAddress() {
        androidId("9774d56d682e549c");
        // Robolectric's shadow wifi info fixes the MAC address that the wifi manager's connection
        // info reports.
        WifiInfo wifi = ShadowWifiInfo.newInstance();
        shadowOf(wifi).setMacAddress("02:11:22:33:44:55");
        shadowOf(app.getSystemService(WifiManager.class)).setConnectionInfo(wifi);
        app.onCreate();
        assertEquals(nameUuid("02:11:22:33:44:55"), BaseApplication.getUUID());
    }
}
