/*
 * Shows a web console for a stored session key, or a sign-in dialog when no key is stored.
 * onCreate checks the key in the inherited preferences sPref. Without a key, createDialog's
 * sign-in button posts the credentials through callAuthApi, and a JSON reply with an "mKey" field
 * stores it as the key before go2Url loads the console. go2Url also runs callFcmApi while the
 * refresh flag set by C2gFirebaseInstanceIDService is true. Both requests go to the inherited
 * callApi.
 */
package com.c2g;

import android.app.Dialog;
import android.content.DialogInterface;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.StringRequest;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class BrowserActivity extends TopActivity {

    /**
     * The three %s take the encoded user name, the encoded password and the app_srv string, in
     * that order.
     */
    public static final String AUTH_API_BODY =     "action=k&user=%s&pass=%s&srv=%s";
    public static final String API_URL = "https://api.vendor.example/indexapi.php";
    /**
     * Appended to app_url and followed directly by the stored key, giving app_url + "?mid=" + key.
     */
    public static final String CONSOLE_URL =              "?mid=";
    /**
     * Same value as MainActivity.PREF_TOKEN_KEY, so both activities read and clear the same stored
     * key.
     */
    private static final String PREF_TOKEN_KEY =          "PREF_TOKEN_KEY";
    /**
     * Kept so the success path in callAuthApi can dismiss the dialog once the key is saved.
     */
    private Dialog authDialog;

    /**
     * Assigned only when a sign-in is attempted; both response listeners write to it, so they
     * depend on that click having run first.
     */
    TextView tvMsg;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_browser);

        // A stored key skips sign-in. MainActivity clears the key when its check reports
        // "Invalid", which sends the user to the dialog here.
        if(sPref.getString(PREF_TOKEN_KEY, null) != null) {
            go2Url();
        }else
            createDialog();

    }

    private void go2Url(){
        WebView wView = findViewById(R.id.wView);
        wView.getSettings().setJavaScriptEnabled(true);
        // A plain WebViewClient keeps link navigation inside this WebView instead of handing URLs
        // to another app.
        wView.setWebViewClient(new WebViewClient());
        wView.loadUrl(getString(R.string.app_url) + CONSOLE_URL + sPref.getString(PREF_TOKEN_KEY, null));

        // Failures are only logged. The flag stays true, so the next go2Url call tries the
        // registration again.
        if(sPref.getBoolean(C2gFirebaseInstanceIDService.PREF_REFRESH_KEY, false))
            try {
                callFcmApi();
            } catch (Exception e) {
                e.printStackTrace();
            }
    }

    public void createDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        LayoutInflater inflater = this.getLayoutInflater();
        View view = inflater.inflate(R.layout.dialog_signin, null);
        builder.setView(view)
                .setTitle(String.format(getString(R.string.dialogTitle), getString(R.string.app_name)))
                .setPositiveButton(R.string.signin, null)
                .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        BrowserActivity.this.finish();
                    }
                })
                .setCancelable(false);


        authDialog = builder.create();

        authDialog.setOnShowListener(new DialogInterface.OnShowListener(){

            @Override
            public void onShow(DialogInterface dialogInterface) {
                // getButton returns the button only once the dialog is shown, which is why the
                // handler is attached inside onShow.
                final Window dialogWindow = ((AlertDialog)dialogInterface).getWindow();
                Button b = ((AlertDialog)dialogInterface).getButton(AlertDialog.BUTTON_POSITIVE);
                b.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        String username = ((EditText)dialogWindow.findViewById(R.id.username)).getText().toString();
                        String password = ((EditText)dialogWindow.findViewById(R.id.password)).getText().toString();

                        // If either field is empty, the click does nothing and no message is
                        // shown.
                        if(!username.isEmpty() && !password.isEmpty()){
                            tvMsg = dialogWindow.findViewById(R.id.message);
                            tvMsg.setVisibility(View.VISIBLE);
                            tvMsg.setText(R.string.loading);
                            // Credentials go into the POST form body, so they must be URL-encoded
                            callAuthApi(String.format(AUTH_API_BODY, Uri.encode(username), Uri.encode(password), getString(R.string.app_srv)));
                        }
                    }
                });
            }
        });

        authDialog.show();
    }

    private void callAuthApi(final String body){

        // The null JSON body is unused because getBody below supplies the form body.
        JsonObjectRequest jsObjRequest = new JsonObjectRequest
                (Request.Method.POST, API_URL, null, new Response.Listener<JSONObject>() {

                    @Override
                    public void onResponse(JSONObject response) {

                            Log.i("-->", "Response received");
                        try {
                            // A reply without "mKey" throws here and is reported as wrong
                            // credentials. The key is stored before go2Url because go2Url reads it
                            // back from sPref.
                            sPref.edit().putString(PREF_TOKEN_KEY, response.getString("mKey")).apply();
                            go2Url();
                            authDialog.dismiss();
                        }catch (Exception ex){
                            Log.i("-->", "Exception: " + ex.getMessage());
                            tvMsg.setText(R.string.wrongCredentials);
                        }

                    }
                }, new Response.ErrorListener() {

                    @Override
                    public void onErrorResponse(VolleyError error) {
                        Log.i("-->", "Error: " + error.toString());
                        tvMsg.setText(R.string.wrongCredentials);
                    }
                }){

                    @Override
                    public String getBodyContentType() {
                        // Matches the form-encoded layout of AUTH_API_BODY.
                        return "application/x-www-form-urlencoded; charset=UTF-8";
                    }

                    @Override
                    public byte[] getBody() {
                        return body.getBytes();
                    }
                };

        callApi(jsObjRequest);
    }

    private void callFcmApi() throws Exception {
        // These values are read once, before the request is built, and captured for getParams.
        final String instanceId = sPref.getString(C2gFirebaseInstanceIDService.PREF_INSTANCE_ID_KEY, null);
        final String mid = sPref.getString(PREF_TOKEN_KEY, null);
        final String macAddr = getMacAddr();
        final String model = Build.MODEL;


        StringRequest request = new StringRequest
                (Request.Method.POST, API_URL, new Response.Listener<String>() {

                    @Override
                    public void onResponse(String response) {

                        Log.i("-->", "Response: " + response);
                        // A reply containing "Invalid" leaves the flag set, so the registration
                        // repeats on the next console load.
                        if(!response.contains("Invalid")) {
                            sPref.edit().putBoolean(C2gFirebaseInstanceIDService.PREF_REFRESH_KEY, false).apply();
                        }
                    }
                }, new Response.ErrorListener() {

                    @Override
                    public void onErrorResponse(VolleyError error) {
                        Log.i("-->", "Error: " + error.toString());
                    }
                }){

                    @Override
                    protected Map<String, String> getParams() {
                        // An anonymous HashMap subclass whose instance initializer fills in the
                        // captured values.
                        HashMap<String, String> params = new HashMap<String, String>(){{
                            put("mid",mid);
                            put("action", "i");
                            put("tp", "A");
                            put("uid", macAddr);
                            put("dr", instanceId);
                            put("pl",model);
                        }};
                        // Only the keys are logged, not the values.
                        Log.d("-->", params.keySet().toString());
                        return params;
                    }
                };

        callApi(request);
    }
}
