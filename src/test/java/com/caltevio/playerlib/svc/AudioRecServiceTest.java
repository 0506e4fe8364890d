/*
 * Each test builds, creates and starts AudioRecService under Robolectric. If RECORD_AUDIO is
 * already held, no app screen starts and the service keeps running. If it is not held, the
 * permission screen opens, the test refuses, and the service stops itself only after the denial
 * alert is confirmed.
 */
package com.caltevio.playerlib.svc;

import static com.caltevio.TestHost.alert;
import static com.caltevio.TestHost.answerPermissions;
import static com.caltevio.TestHost.app;
import static com.caltevio.TestHost.message;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;

import com.caltevio.TestHost;
import com.caltevio.playerlib.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The recording service's microphone permission check when it is created.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioRecServiceTest {

    @Test
    public void heldPermissionAsksNothing() {
        TestHost.grant(Manifest.permission.RECORD_AUDIO);
        AudioRecService service = Robolectric.buildService(AudioRecService.class).create().startCommand(0, 1).get();

        // nextStartedActivity skips intents without a component, so null means no app screen,
        // PermissionActivity included, was started.
        assertNull(TestHost.nextStartedActivity());
        assertFalse(shadowOf(service).isStoppedBySelf());
    }

    @Test
    public void refusedPermissionStopsTheService() throws Exception {
        AudioRecService service = Robolectric.buildService(AudioRecService.class).create().startCommand(0, 1).get();

        // answerPermissions(false) starts PermissionActivity, taps through any rationale, and
        // reports every asked permission as denied; exactly RECORD_AUDIO must have been asked.
        assertArrayEquals(new String[]{Manifest.permission.RECORD_AUDIO}, answerPermissions(false));
        AlertDialog denied = alert();
        assertEquals(app().getString(R.string.msg_pemission), message(denied));
        // While the alert shows, the service must still be running; it may stop only on the button
        // press.
        assertFalse(shadowOf(service).isStoppedBySelf());
        TestHost.click(denied, AlertDialog.BUTTON_POSITIVE);
        assertTrue(shadowOf(service).isStoppedBySelf());
    }
}
