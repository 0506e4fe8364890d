/*
 * Feeds push messages into FirebaseMessagingService as a started service with string extras, then
 * inspects what was posted to the NotificationManager. Title and text come from notification_title
 * and notification_body, or from title and message when the push carries data only. With
 * "gcm_settings" set to false, nothing is posted. The last test runs FirebaseInstanceIDService to
 * store a token, then checks that the study screen's RwBridge reports that token through getUuid.
 */
package com.caltevio.playerlib.fcm;

import static com.caltevio.TestHost.app;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.webkit.WebView;

import com.caltevio.TestHost;
import com.caltevio.eslulju.GPSCheckActivity;
import com.caltevio.playerlib.R;
import com.caltevio.playerlib.hybrid.HybridInterface;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

/**
 * Push notifications and the push token, delivered to the app's services as Android delivers them.
 */
@RunWith(RobolectricTestRunner.class)
public class PushTest {

    /**
     * Arguments must come in key and value pairs. Robolectric creates the service and sends one
     * start command with start id 1, the way the system delivers the intent.
     */
    private static void push(String... keysAndValues) {
        Bundle extras = new Bundle();
        for (int i = 0; i < keysAndValues.length; i += 2) extras.putString(keysAndValues[i], keysAndValues[i + 1]);
        Robolectric.buildService(FirebaseMessagingService.class, new Intent().putExtras(extras)).create().startCommand(0, 1);
    }

    private static List<Notification> notifications() {
        return shadowOf(app().getSystemService(NotificationManager.class)).getAllNotifications();
    }

    @Test
    public void pushShowsItsNotificationThatOpensTheApp() {
        push("from", "sender", "notification_title", "공지", "notification_body", "내일 수업이 있습니다.");

        assertEquals(1, notifications().size());
        Notification notification = notifications().get(0);
        assertEquals("공지", shadowOf(notification).getContentTitle());
        assertEquals("내일 수업이 있습니다.", shadowOf(notification).getContentText());
        // The intent saved in the content PendingIntent shows which screen a tap opens.
        Intent tap = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(GPSCheckActivity.class.getName(), tap.getComponent().getClassName());
    }

    @Test
    public void dataOnlyPushTakesTitleAndMessageFromItsData() {
        push("title", "알림 제목", "message", "알림 내용");

        Notification notification = notifications().get(0);
        assertEquals("알림 제목", shadowOf(notification).getContentTitle());
        assertEquals("알림 내용", shadowOf(notification).getContentText());
    }

    @Test
    public void noNotificationWhilePushIsSwitchedOff() {
        // commit runs before the push, so the service already reads the switched-off value.
        PreferenceManager.getDefaultSharedPreferences(app()).edit().putBoolean("gcm_settings", false).commit();
        push("notification_title", "공지", "notification_body", "본문");

        assertTrue(notifications().isEmpty());
    }

    @Test
    public void refreshedTokenIsTheBridgesRegid() throws Exception {
        Robolectric.buildService(FirebaseInstanceIDService.class, new Intent()).create().startCommand(0, 1);
        // The token's content is not fixed here; the test only requires that something non-empty
        // is stored under "gcm_token".
        String token = PreferenceManager.getDefaultSharedPreferences(app()).getString("gcm_token", null);
        assertTrue(token != null && !token.isEmpty());

        WebView webView = TestHost.studyScreen().findViewById(R.id.webView);
        ((HybridInterface) shadowOf(webView).getJavascriptInterface("RwBridge")).getUuid("{\"succFn\":\"onUuid\"}");

        // Answers arrive as loaded javascript: URLs. loadsUntil collects loads until one starts
        // with the callback prefix.
        String answer = TestHost.loadsUntil(webView, "javascript:onUuid(").get(0);
        // Cuts off the prefix "javascript:onUuid('" and the closing two characters "')", leaving
        // the JSON argument.
        JSONObject value = new JSONObject(answer.substring("javascript:onUuid('".length(), answer.length() - 2));
        assertEquals(token, value.getString("regid"));
        assertEquals("and", value.getString("dev"));
    }
}
