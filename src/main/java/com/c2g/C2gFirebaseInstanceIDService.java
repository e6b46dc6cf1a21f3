/*
 * Stores each refreshed Firebase instance token in the default shared preferences. It also sets
 * the refresh flag that BrowserActivity checks before sending the token to the server.
 */
package com.c2g;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.FirebaseInstanceIdService;

public class C2gFirebaseInstanceIDService extends FirebaseInstanceIdService {

    public static final String PREF_REFRESH_KEY =         "PREF_REFRESH_KEY";
    public static final String PREF_INSTANCE_ID_KEY =         "PREF_INSTANCE_ID_KEY";

    @Override
    public void onTokenRefresh() {
        // Get updated InstanceID token.
        String refreshedToken = FirebaseInstanceId.getInstance().getToken();
        Log.d("-->", "Refreshed token: " + refreshedToken);

        SharedPreferences sPref = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        // Token and flag are written in one edit. BrowserActivity clears only the flag, and only
        // after the server accepts the token.
        sPref.edit()
                .putString(PREF_INSTANCE_ID_KEY, refreshedToken)
                .putBoolean(PREF_REFRESH_KEY, true).apply();

    }
}
