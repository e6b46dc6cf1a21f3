/*
 * Robolectric tests that drive the app's activities and instance-ID service against a local
 * VendorServer, which is started before each test and stopped after it. Most tests seed the
 * default shared preferences, build an activity, and then poll with await. Polling alternates
 * sleeps with main-looper idling, so network callbacks posted to the main thread actually run. The
 * assertions read the preferences, the server's key and device maps and request log, and the
 * WebView's last loaded URL.
 */
package com.c2g;

import static android.os.Looper.getMainLooper;
import static com.c2g.C2gFirebaseInstanceIDService.*;
import static com.c2g.MainActivity.PREF_TOKEN_KEY;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.preference.PreferenceManager;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import com.google.firebase.iid.FirebaseInstanceId;

import java.time.Duration;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.shadows.ShadowDialog;

import vendor.VendorServer;

@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class AppTest {

    private VendorServer server;
    /**
     * These are the same default preferences that TopActivity loads, so values written here are
     * what the activities see.
     */
    private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
    private BrowserActivity browser;

    @Before
    public void startServer() throws Exception {
        // The password holds '&', a space and '?'. The server splits the form on '&' and
        // URL-decodes each part, so sign-in succeeds only if the client encodes these characters.
        server = new VendorServer(Map.of("demo", "p&ss w?rd"));
        // A key that is already valid for user demo, so tests can start signed in without the
        // dialog.
        server.keys.put("issued", "demo");
    }

    @After
    public void stopServer() {
        server.stop();
    }

    static void await(BooleanSupplier done) throws InterruptedException {
        // Allows up to 100 rounds of 50 ms, about five seconds, and then asserts. A condition that
        // never holds therefore fails the test instead of hanging it.
        for (int i = 0; i < 100 && !done.getAsBoolean(); i++) {
            Thread.sleep(50);
            // Runs the tasks posted to the main looper, such as delivered responses, so the
            // condition can change between checks.
            shadowOf(getMainLooper()).idle();
        }
        assertTrue(done.getAsBoolean());
    }

    private void openConsole(String key) {
        // Sets the refresh flag to true so that a completed device registration shows up as the
        // flag turning false.
        prefs.edit().putString(PREF_TOKEN_KEY, key).putString(PREF_INSTANCE_ID_KEY, "token-1").putBoolean(PREF_REFRESH_KEY, true).commit();
        browser = Robolectric.buildActivity(BrowserActivity.class).setup().get();
    }

    private AlertDialog signIn(String user, String pass) {
        browser = Robolectric.buildActivity(BrowserActivity.class).setup().get();
        // The latest dialog is taken to be the sign-in dialog that BrowserActivity shows on start.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.username)).setText(user);
        ((EditText) dialog.findViewById(R.id.password)).setText(pass);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        return dialog;
    }

    @Test
    public void launcherSplashOpensBrowserAfterThreeSeconds() {
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager().getLaunchIntentForPackage("com.c2g");
        MainActivity main = Robolectric.buildActivity(MainActivity.class, launch).setup().get();
        // At 2900 ms the three-second delay has not elapsed, so the activity is still running; the
        // next 100 ms reach it exactly.
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(2900));
        assertFalse(main.isFinishing());
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(100));
        Intent next = shadowOf(main).getNextStartedActivity();
        assertEquals(BrowserActivity.class.getName(), next.getComponent().getClassName());
        // assertEquals on the flags requires that CLEAR_TOP is the only flag set.
        assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TOP, next.getFlags());
        assertTrue(main.isFinishing());
    }

    @Test
    public void sessionCheckKeepsIssuedKeyAndDropsInvalidOne() throws Exception {
        for (String key : new String[] {"issued", "not-issued"}) {
            prefs.edit().putString(PREF_TOKEN_KEY, key).commit();
            MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
            await(main::isFinishing);
            assertEquals(BrowserActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
            // The expected value comes from the server's map: true for "issued", which is kept,
            // and false for "not-issued", which must be removed.
            assertEquals(server.keys.containsKey(key), prefs.contains(PREF_TOKEN_KEY));
        }
    }

    @Test
    public void sessionCheckOfflineOpensBrowser() throws Exception {
        // With the server stopped, the session request fails, yet the splash must still finish and
        // move on.
        server.stop();
        prefs.edit().putString(PREF_TOKEN_KEY, "issued").commit();
        await(Robolectric.buildActivity(MainActivity.class).setup().get()::isFinishing);
    }

    @Test
    public void signInSavesKeyAndOpensConsole() throws Exception {
        AlertDialog dialog = signIn("demo", "p&ss w?rd");
        assertEquals("Sign in to Vendor App", ((TextView) dialog.findViewById(R.id.alertTitle)).getText().toString());
        // While the request is in flight, the dialog can't be dismissed and shows the loading
        // message.
        assertFalse(shadowOf(dialog).isCancelable());
        assertEquals("Loading…", ((TextView) dialog.findViewById(R.id.message)).getText().toString());
        await(() -> !dialog.isShowing());
        String key = prefs.getString(PREF_TOKEN_KEY, null);
        assertEquals("demo", server.keys.get(key));
        // The log holds request URIs including their queries, so the password must travel in the
        // body and not in the URL.
        assertFalse(server.log.toString().contains("pass"));
        assertEquals("https://api.vendor.example/?mid=" + key, shadowOf((WebView) browser.findViewById(R.id.wView)).getLastLoadedUrl());
    }

    @Test
    public void emptyFieldSendsNothingAndWrongCredentialsShowMessage() throws Exception {
        // With an empty password, the message view stays GONE.
        assertEquals(View.GONE, signIn("demo", "").findViewById(R.id.message).getVisibility());
        // The server answers "{}" for a wrong password, which must produce this message and save
        // no key.
        TextView message = signIn("demo", "wrong").findViewById(R.id.message);
        await(() -> message.getText().toString().equals("Wrong username or password"));
        assertFalse(prefs.contains(PREF_TOKEN_KEY));
    }

    @Test
    public void cancelFinishesBrowser() {
        signIn("", "").getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        shadowOf(getMainLooper()).idle();
        assertTrue(browser.isFinishing());
    }

    @Test
    public void savedKeyOpensConsoleWithJavaScript() {
        openConsole("k1");
        WebView web = browser.findViewById(R.id.wView);
        assertTrue(web.getSettings().getJavaScriptEnabled());
        assertEquals("https://api.vendor.example/?mid=k1", shadowOf(web).getLastLoadedUrl());
    }

    @Test
    public void instanceIdEventSavesToken() {
        Intent event = new Intent(INSTANCE_ID_EVENT).setPackage("com.c2g");
        assertNotNull(RuntimeEnvironment.getApplication().getPackageManager().resolveService(event, 0));
        Robolectric.buildService(C2gFirebaseInstanceIDService.class, event).create().startCommand(0, 1);
        // Both values come from the same singleton, so they compare equal within one run.
        assertEquals(FirebaseInstanceId.getInstance().getToken(), prefs.getString(PREF_INSTANCE_ID_KEY, null));
        assertTrue(prefs.getBoolean(PREF_REFRESH_KEY, false));
    }

    @Test
    public void consoleRegistersDeviceForIssuedKeyOnly() throws Exception {
        openConsole("not-issued");
        await(() -> !server.log.isEmpty());
        // The fixed wait after the first logged request lets the response arrive before the idle.
        // The server answers "Invalid" and stores no device for this key, so the flag must still
        // be true.
        Thread.sleep(300);
        shadowOf(getMainLooper()).idle();
        assertTrue(prefs.getBoolean(PREF_REFRESH_KEY, false));
        openConsole("issued");
        // The default of true keeps a missing flag from passing.
        await(() -> !prefs.getBoolean(PREF_REFRESH_KEY, true));
        Map<String, String> device = server.devices.get("demo");
        assertEquals("token-1", device.get("dr"));
        assertEquals("A", device.get("tp"));
        assertEquals(Build.MODEL, device.get("pl"));
        // The uid must be six colon-separated uppercase hex pairs, which both a real address and
        // the fallback satisfy.
        assertTrue(device.get("uid").matches("([0-9A-F]{2}:){5}[0-9A-F]{2}"));
    }
}
