/*
 * Stand-in for Firebase's RemoteMessage: one push, read from the Bundle it arrives in. The keys
 * of FIELDS carry the message's own fields and its notification; every other key is the push's
 * data.
 */
package com.google.firebase.messaging;

import android.os.Bundle;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class RemoteMessage {
    private static final List<String> FIELDS = Arrays.asList(
            "from", "to", "message_id", "message_type", "collapse_key", "notification_title", "notification_body");

    private final Bundle bundle;

    public RemoteMessage(Bundle bundle) {
        this.bundle = bundle;
    }

    public String getFrom() {
        return bundle.getString("from");
    }

    public String getTo() {
        return bundle.getString("to");
    }

    public String getMessageId() {
        return bundle.getString("message_id");
    }

    public String getMessageType() {
        return bundle.getString("message_type");
    }

    public String getCollapseKey() {
        return bundle.getString("collapse_key");
    }

    public Map<String, String> getData() {
        Map<String, String> data = new HashMap<>();
        for (String key : bundle.keySet()) {
            if (!FIELDS.contains(key)) data.put(key, bundle.getString(key));
        }
        return data;
    }

    /**
     * Null when the push carries no notification title or body.
     */
    public Notification getNotification() {
        String title = bundle.getString("notification_title");
        String body = bundle.getString("notification_body");
        return title == null && body == null ? null : new Notification(title, body);
    }

    public static class Notification {
        private final String title;
        private final String body;

        Notification(String title, String body) {
            this.title = title;
            this.body = body;
        }

        public String getTitle() {
            return title;
        }

        public String getBody() {
            return body;
        }
    }
}
