/*
 * Splits the account property at its first colon, starts the server with that one account, and
 * lets the splash delay pass before waiting for MainActivity to finish. It then builds
 * BrowserActivity from the intent MainActivity started and prints the dialog's title.
 */
package com.c2g;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

import android.widget.TextView;

import java.time.Duration;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.shadows.ShadowDialog;

import vendor.VendorServer;

// Starts the launcher's activity in Robolectric, the vendor stand-in serving -Daccount=user:password; prints what shows.
@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class StartApp {

    @Test
    public void start() throws Exception {
        // The limit of 2 lets the password contain colons, so "demo:a:b" gives user demo and
        // password "a:b". A value with no colon has no second element and throws.
        String[] account = System.getProperty("account", "demo:demo").split(":", 2);
        VendorServer server = new VendorServer(Map.of(account[0], account[1]));
        MainActivity main = Robolectric.buildActivity(MainActivity.class,
                RuntimeEnvironment.getApplication().getPackageManager().getLaunchIntentForPackage("com.c2g")).setup().get();
        // Three seconds of looper time cover the splash delay that AppTest checks.
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(3));
        AppTest.await(main::isFinishing);
        // Building from the started intent hands BrowserActivity whatever MainActivity put in it.
        BrowserActivity shown = Robolectric.buildActivity(BrowserActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
        System.out.println(shown.getLocalClassName() + ": dialog \""
                + ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.alertTitle)).getText() + "\"");
        server.stop();
    }
}
