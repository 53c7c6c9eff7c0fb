/*
 * The host's part of the start; Robolectric stands in for the device. It puts the device on Wi-Fi
 * with its battery and version properties set, runs the update server's stand-in over a folder,
 * opens MainActivity, waits for the check and prints what the screen shows. The README gives the
 * command; -Dfolder, -Dversion (the device's, such as 2.0.9.1) and -Dcodename set it up.
 */
package com.melsavio.stubs;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.BatteryManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.melsavio.update.MainActivity;
import com.melsavio.update.R;
import com.melsavio.update.SystemUpdateHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowSystemProperties;

import java.io.File;
import java.io.IOException;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class StartApp {

    public static final int PORT = 18080;

    /** The device's state: Wi-Fi on or off, the battery level, and its version properties. */
    public static void device(boolean wifi, int batteryLevel, String version, String codename) {
        Application app = RuntimeEnvironment.getApplication();
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                wifi ? ConnectivityManager.TYPE_WIFI : ConnectivityManager.TYPE_MOBILE, 0, true, true));
        app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_LEVEL, batteryLevel).putExtra(BatteryManager.EXTRA_SCALE, 100));
        int dot = version.lastIndexOf('.');
        ShadowSystemProperties.override("ro.phoenix.version.code", version.substring(0, dot));
        ShadowSystemProperties.override("ro.phoenix.version.build", version.substring(dot + 1));
        ShadowSystemProperties.override("ro.phoenix.version.codename", codename);
    }

    /** The update server's stand-in at the app's base URL, with the app's key and secret. */
    public static UpdateServerStub server(File folder) throws IOException {
        Application app = RuntimeEnvironment.getApplication();
        return new UpdateServerStub(PORT, app.getString(R.string.app_key), app.getString(R.string.app_secret), folder);
    }

    /** Runs the main looper, 100 ms of its clock at a time, until done holds (10 s at most). */
    public static void await(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; !done.getAsBoolean(); i++) {
            if (i == 500) {
                throw new AssertionError("timed out");
            }
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
    }

    /** Waits for a running check to end and the screen to settle on its result. */
    public static void settle(Activity activity) throws InterruptedException {
        await(() -> SystemUpdateHelper.getInstance(activity).getState() != 1);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
    }

    /** Each text and button that is shown, one a line. */
    public static String screen(View view) {
        StringBuilder sb = new StringBuilder();
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                sb.append(screen(((ViewGroup) view).getChildAt(i)));
            }
        } else if (view instanceof TextView && view.isShown() && ((TextView) view).length() > 0) {
            TextView text = (TextView) view;
            sb.append(view instanceof Button ? "[" + text.getText() + (view.isEnabled() ? "]" : "] (disabled)")
                    : text.getText()).append('\n');
        }
        return sb.toString();
    }

    @Test
    public void start() throws Exception {
        String version = System.getProperty("version", "1.0.0.0");
        device(true, 100, version, System.getProperty("codename", "v" + version));
        UpdateServerStub server = server(new File(System.getProperty("folder", ".")));
        try {
            MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
            settle(activity);
            System.out.println(screen(activity.getWindow().getDecorView()));
        } finally {
            server.stop();
        }
    }
}
