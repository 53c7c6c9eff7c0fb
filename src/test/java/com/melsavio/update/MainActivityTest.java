/*
 * Robolectric tests of MainActivity: the checking view while a check waits, the refusals for low
 * battery or no Wi-Fi, and the check-mode menu with the checkTime rule for the stored mode. Its
 * static helpers reset the singletons and read view text and string resources, and the other
 * update tests import them.
 */
package com.melsavio.update;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.melsavio.stubs.StartApp;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.net.ServerSocket;
import java.net.Socket;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /** A new process: the singletons start again. */
    static void newProcess() {
        // Both singletons keep a Context and stored state between tests; nulling their private
        // sInstance fields makes the next getInstance build them anew.
        ReflectionHelpers.setStaticField(SystemUpdateHelper.class, "sInstance", null);
        ReflectionHelpers.setStaticField(SUSpHelper.class, "sInstance", null);
    }

    static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    static String string(int id) {
        return RuntimeEnvironment.getApplication().getString(id);
    }

    @Before
    public void setUp() {
        newProcess();
    }

    @Test
    public void openingTheScreenShowsTheCheckingViewAndChecks() throws Exception {
        StartApp.device(true, 100, "2.0.9.1", "Phoenix 2.0.9");
        // A bare socket on the app's server port accepts the check but answers only when the test
        // chooses, so the checking view can be seen first.
        try (ServerSocket server = new ServerSocket(StartApp.PORT)) {
            MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
            assertEquals(string(R.string.progress_dlg_msg), text(activity, R.id.center_text));
            assertNotNull(activity.findViewById(R.id.ci_1).getAnimation());
            assertNotNull(activity.findViewById(R.id.ci_4).getAnimation());
            assertEquals(string(R.string.check_by_day), text(activity, R.id.updata_time));
            // accept waits at most five seconds and then throws, so a check that never connects
            // fails the test instead of hanging it.
            server.setSoTimeout(5000);
            try (Socket check = server.accept()) {
                // A 503 with an empty body makes the check fail, which still ends in the done
                // view.
                check.getOutputStream().write("HTTP/1.1 503 Unavailable\r\nContent-Length: 0\r\n\r\n".getBytes());
                StartApp.settle(activity);
            }
            assertEquals(string(R.string.check_last_res), text(activity, R.id.center_text));
            // The fourth argument to StartApp.device appears here as the shown version.
            assertEquals("Phoenix 2.0.9", text(activity, R.id.version));
            assertNull(activity.findViewById(R.id.ci_1).getAnimation());
        }
    }

    @Test
    public void lowBatteryOrNoWifiRefusesAndCloses() {
        StartApp.device(true, 10, "2.0.9.1", "");
        SystemUpdateHelper.getInstance(RuntimeEnvironment.getApplication());
        shadowOf(Looper.getMainLooper()).idle();
        Activity activity = Robolectric.buildActivity(MainActivity.class).create().get();
        assertEquals(string(R.string.battery_low), ShadowToast.getTextOfLatestToast());
        assertTrue(activity.isFinishing());

        // With the battery back at 100, Wi-Fi is the only failing condition; couldDoSystemUpdate
        // tests the battery first, so a low battery would hide the Wi-Fi refusal.
        StartApp.device(false, 100, "2.0.9.1", "");
        shadowOf(Looper.getMainLooper()).idle();
        activity = Robolectric.buildActivity(MainActivity.class).create().get();
        assertEquals(string(R.string.not_wifi), ShadowToast.getTextOfLatestToast());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void pickingWeeklyStoresTheModeThatCheckTimeApplies() throws Exception {
        StartApp.device(true, 100, "2.0.9.1", "");
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        StartApp.settle(activity);
        activity.findViewById(R.id.updata_time).performClick();
        PopupWindow menu = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        ((ListView) menu.getContentView().findViewById(R.id.list)).performItemClick(null, 1, 1);
        assertEquals(string(R.string.check_by_week), text(activity, R.id.updata_time));
        assertFalse(menu.isShowing());

        SUSpHelper sp = SUSpHelper.getInstance(activity);
        assertEquals(1, sp.getInt("system_update_check_mode", -1));
        // One day is 86,400,000 ms.
        long day = 24L * 60 * 60 * 1000;
        sp.putLong("system_update_last_check_time", System.currentTimeMillis() - 6 * day);
        // In weekly mode, six days since the last check is too soon and seven is enough; a last
        // check in the future never counts, and an unknown mode such as 9 never allows a check,
        // even with the last check at 1 ms.
        assertFalse(MainActivity.checkTime(activity));
        sp.putLong("system_update_last_check_time", System.currentTimeMillis() - 7 * day);
        assertTrue(MainActivity.checkTime(activity));
        sp.putLong("system_update_last_check_time", System.currentTimeMillis() + day);
        assertFalse(MainActivity.checkTime(activity));
        sp.putInt("system_update_check_mode", 9);
        sp.putLong("system_update_last_check_time", 1);
        assertFalse(MainActivity.checkTime(activity));
    }
}
