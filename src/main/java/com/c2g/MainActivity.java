/*
 * Start screen that routes the user to BrowserActivity. With a stored key, it first checks the key
 * by GET and clears it when the reply contains "Invalid". A reply or an error both lead on to
 * BrowserActivity. With no key, it waits three seconds before moving on.
 */
package com.c2g;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;

public class MainActivity extends TopActivity {
    /**
     * The first %s is the app_srv string and the second is the stored key.
     */
    public static final String AUTH_API_URL =      "https://api.vendor.example/indexapi.php?action=s&srv=%s&mid=%s";
    public static final String PREF_TOKEN_KEY =          "PREF_TOKEN_KEY";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        if(sPref.getString(PREF_TOKEN_KEY, null) != null) {
            callApi(String.format(AUTH_API_URL, getString(R.string.app_srv), sPref.getString(PREF_TOKEN_KEY, null)));
        }else
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    toBrowserActivity();
                }
            }, 3000);

    }

    private void toBrowserActivity(){
        Intent bIntent = new Intent(MainActivity.this, BrowserActivity.class);
        // Clearing the top and finishing keeps this screen from being reached with Back from the
        // browser screen.
        bIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(bIntent);
        finish();
    }

    private void callApi(String url){

        StringRequest request = new StringRequest
                (Request.Method.GET, url, new Response.Listener<String>() {

                    @Override
                    public void onResponse(String response) {

                        Log.i("-->", "Response: " + response);

                        Log.i("-->", "FCM: " + sPref.getString(C2gFirebaseInstanceIDService.PREF_INSTANCE_ID_KEY, null));

                        if(response.contains("Invalid"))
                            sPref.edit().putString(PREF_TOKEN_KEY, null).apply();

                        toBrowserActivity();
                    }
                }, new Response.ErrorListener() {

                    @Override
                    public void onErrorResponse(VolleyError error) {
                        Log.i("-->", "Error: " + error.toString());
                        toBrowserActivity();
                    }
                });

        // The argument is a request, not a String, so this calls the inherited overload rather
        // than recursing.
        callApi(request);
    }
}
