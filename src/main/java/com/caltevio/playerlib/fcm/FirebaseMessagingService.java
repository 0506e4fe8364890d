package com.caltevio.playerlib.fcm;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.google.firebase.messaging.RemoteMessage;
import com.caltevio.playerlib.util.logger.Log;

import java.util.Map;

public class FirebaseMessagingService extends com.google.firebase.messaging.FirebaseMessagingService {
    private static final String TAG = "FirebaseMessagingService";

    public FirebaseMessagingService() {
    }

    @Override
    public void onMessageReceived(RemoteMessage message) {
        //Get the data
        String from;
        Map<String, String> data;

        from = message.getFrom();
        data = message.getData();

        Log.e(TAG, "from : " + from);
        Log.e(TAG, "from2 : " + message.getMessageId());
        Log.e(TAG, "from3 : " + message.getMessageType());
        Log.e(TAG, "from4 : " + message.getTo());
        Log.e(TAG, "from5 : " + message.getCollapseKey());

        //Check whether push notifications are enabled in the settings
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
        if (sharedPreferences.getBoolean("gcm_settings", true)) {
            sendPushNotification(message.getNotification(), data);
        }
    }

    private void sendPushNotification(RemoteMessage.Notification notification, Map<String, String> data) {
    }
}
