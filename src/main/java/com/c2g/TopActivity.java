/*
 * Base activity for the app's screens. It loads the default shared preferences on creation, sends
 * Volley requests through one queue shared by every subclass instance, and reads a hardware
 * address from the network interfaces, with a fixed fallback.
 */
package com.c2g;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.app.AppCompatActivity;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;

import java.net.NetworkInterface;
import java.util.Collections;

public class TopActivity extends AppCompatActivity {

    /**
     * Static, so the queue outlives any one activity and every screen adds to the same queue.
     */
    private static RequestQueue requestQueue;
    protected SharedPreferences sPref;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Subclasses can read sPref only after calling super.onCreate.
        sPref = PreferenceManager.getDefaultSharedPreferences(this);
    }

    protected void callApi(Request request) {
        // Built lazily from the application context, because the static field would otherwise keep
        // the first activity alive after it finishes.
        if (requestQueue == null)
            requestQueue = Volley.newRequestQueue(getApplicationContext());
        requestQueue.add(request);
    }

    protected String getMacAddr() {
        try {
            // The first interface with a non-empty hardware address wins, in the order
            // getNetworkInterfaces gives.
            for (NetworkInterface nif : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                byte[] mac = nif.getHardwareAddress();
                if (mac == null || mac.length == 0)
                    continue;
                StringBuilder addr = new StringBuilder();
                for (byte b : mac)
                    addr.append(String.format("%02X:", b));
                return addr.substring(0, addr.length() - 1);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Returned when no interface has an address or when listing the interfaces throws.
        return "02:00:00:00:00:00";
    }
}
