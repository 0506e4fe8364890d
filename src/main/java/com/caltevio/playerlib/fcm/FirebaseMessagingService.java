/*
 * Handles incoming FCM messages. It logs the message's metadata, checks the GCM_SETTING
 * preference, and if that allows it posts one system notification. The notification is built from
 * the message's notification payload, or from its data map when there is no such payload. On
 * Android O and later the "push" channel is created before posting. A tap opens the app's launch
 * activity.
 */
package com.caltevio.playerlib.fcm;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.preference.PreferenceManager;

import androidx.core.app.NotificationCompat;

import com.google.firebase.messaging.RemoteMessage;
import com.caltevio.playerlib.R;
import com.caltevio.playerlib.define.IntentDefine;
import com.caltevio.playerlib.define.PrefDefine;
import com.caltevio.playerlib.util.logger.Log;

import java.util.Map;

public class FirebaseMessagingService extends com.google.firebase.messaging.FirebaseMessagingService {
    private static final String TAG = "FirebaseMessagingService";
    private static final String CHANNEL_ID = "push";
    /**
     * A fixed ID means each new push replaces the notification already shown rather than adding
     * another.
     */
    private static final int NOTIFICATION_ID = 1;

    public FirebaseMessagingService() {
    }

    @Override
    public void onMessageReceived(RemoteMessage message) {
        //Get the data
        String from;
        Map<String, String> data;

        from = message.getFrom();
        data = message.getData();

        // The metadata goes to the error log level, so it appears even when debug output is
        // filtered.
        Log.e(TAG, "from : " + from);
        Log.e(TAG, "from2 : " + message.getMessageId());
        Log.e(TAG, "from3 : " + message.getMessageType());
        Log.e(TAG, "from4 : " + message.getTo());
        Log.e(TAG, "from5 : " + message.getCollapseKey());

        //Check whether push notifications are enabled in the settings
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
        // The default of true means pushes are shown until false has been stored under
        // GCM_SETTING.
        if (sharedPreferences.getBoolean(PrefDefine.GCM_SETTING, true)) {
            sendPushNotification(message.getNotification(), data);
        }
    }

    /**
     * Title and text come from the notification, else from the data's title and message; a tap
     * opens the app's launcher.
     */
    private void sendPushNotification(RemoteMessage.Notification notification, Map<String, String> data) {
        // The choice is made per message, not per field. If a notification payload exists, both
        // title and body come from it even when one of them is null, and the data map is not
        // consulted.
        String title = notification != null ? notification.getTitle() : data.get(IntentDefine.TITLE);
        String text = notification != null ? notification.getBody() : data.get(IntentDefine.MESSAGE);

        NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // Creating a channel whose ID already exists does not add a second channel, so this can
        // run on every message.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID, getString(R.string.label_info), NotificationManager.IMPORTANCE_DEFAULT));
        }

        Intent intent = getPackageManager().getLaunchIntentForPackage(getPackageName());
        // Request code 0 with FLAG_UPDATE_CURRENT reuses a single PendingIntent across pushes.
        // FLAG_IMMUTABLE is required for PendingIntents from Android 12 on.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        // setAutoCancel removes the notification once it is tapped. The small icon reuses the
        // application's own icon resource.
        manager.notify(NOTIFICATION_ID, new NotificationCompat.Builder(this, CHANNEL_ID)
                .setSmallIcon(getApplicationInfo().icon)
                .setContentTitle(title)
                .setContentText(text)
                .setAutoCancel(true)
                .setContentIntent(pendingIntent)
                .build());
    }
}
