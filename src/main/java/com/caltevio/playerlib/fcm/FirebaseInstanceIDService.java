/*
 * Receives Firebase instance ID token refreshes and saves the new registration token in the app's
 * default shared preferences under PrefDefine.GCM_TOKEN. HybridInterface.getUuid reads it back
 * from there for the web page.
 */
package com.caltevio.playerlib.fcm;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.FirebaseInstanceIdService;
import com.caltevio.playerlib.define.PrefDefine;
import com.caltevio.playerlib.util.logger.Log;

public class FirebaseInstanceIDService extends FirebaseInstanceIdService {
    private static final String TAG = "FirebaseInstanceIDService";

    public FirebaseInstanceIDService() {
    }

    @Override
    public void onTokenRefresh() {
        //Get hold of the registration token
        String refreshedToken = FirebaseInstanceId.getInstance().getToken();
        //Log the token
        Log.d(TAG, "Refreshed token: " + refreshedToken);

        //Persist the token
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
        // apply() writes to disk asynchronously. getUuid reads this key with an empty default, so
        // before the first refresh the page gets an empty regid.
        sharedPreferences.edit().putString(PrefDefine.GCM_TOKEN, refreshedToken).apply();
    }
}
