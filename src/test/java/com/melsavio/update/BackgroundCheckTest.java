package com.melsavio.update;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;

import com.melsavio.stubs.StartApp;
import com.melsavio.stubs.UpdateServerStub;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

import java.util.List;

import static com.melsavio.update.MainActivityTest.string;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class BackgroundCheckTest {

    @Rule
    public TemporaryFolder packages = new TemporaryFolder();

    private final Application app = RuntimeEnvironment.getApplication();
    private UpdateServerStub server;
    private NotificationManager nm;

    @Before
    public void setUp() throws Exception {
        // Clears the SystemUpdateHelper and SUSpHelper singletons so state from an earlier test
        // does not leak in.
        MainActivityTest.newProcess();
        StartApp.device(true, 100, "2.0.9.1", "");
        UpdateCheckTest.addPackage(packages.getRoot(), "2.1.0.5.zip", 1000);
        server = StartApp.server(packages.getRoot());
        nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    @After
    public void tearDown() {
        // Stopping the stub frees its port for the next test.
        server.stop();
    }

    @Test
    public void bootStartsABackgroundCheckThatNotifiesOfANewVersion() throws Exception {
        List<ResolveInfo> receivers = app.getPackageManager().queryBroadcastReceivers(
                new Intent(Intent.ACTION_BOOT_COMPLETED).setPackage(app.getPackageName()), 0);
        // The manifest must route the boot broadcast to AlarmReceiver, since the test then calls
        // that receiver directly.
        assertEquals(AlarmReceiver.class.getName(), receivers.get(0).activityInfo.name);
        new AlarmReceiver().onReceive(app, new Intent(Intent.ACTION_BOOT_COMPLETED));
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(SystemUpdateServices.class.getName(), started.getComponent().getClassName());
        assertEquals("com.melsavio.update.CHECK_UPDATE_WITHOUT_UI", started.getAction());

        // Robolectric does not run the started service by itself, so the service is built from the
        // recorded intent and given one start command.
        Robolectric.buildService(SystemUpdateServices.class, started).create().startCommand(0, 1);
        // The check runs asynchronously, so the test waits for the notice under the same id that
        // DownloadInstallTest later reads.
        StartApp.await(() -> shadowOf(nm).getNotification(50014) != null);
        Notification notice = shadowOf(nm).getNotification(50014);
        assertEquals(string(R.string.found_new_version_notice_title), shadowOf(notice).getContentTitle().toString());
        // The text is the fixed notice content followed directly by the found version, with no
        // separator.
        assertEquals(string(R.string.found_new_version_notice_content) + "2.1.0.5", shadowOf(notice).getContentText().toString());
        Intent tap = shadowOf(notice.contentIntent).getSavedIntent();
        assertEquals(MainActivity.class.getName(), app.getPackageManager().resolveActivity(tap, 0).activityInfo.name);
    }

    @Test
    public void aCheckAMinuteOldOnTheDailyModeStartsNoneAndSetsTheAlarm() {
        // A check one minute old, with no mode stored, is too recent to start another.
        SUSpHelper.getInstance(app).putLong("system_update_last_check_time", System.currentTimeMillis() - 60 * 1000);
        new AlarmReceiver().onReceive(app, new Intent("alarm"));
        assertNull(shadowOf(app).getNextStartedService());
        ShadowAlarmManager.ScheduledAlarm alarm = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE))
                .getNextScheduledAlarm();
        // The alarm repeats hourly and fires AlarmReceiver again, so the receiver keeps
        // re-evaluating on its own.
        assertEquals(AlarmManager.INTERVAL_HOUR, alarm.getIntervalMs());
        assertEquals(AlarmReceiver.class.getName(),
                shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName());
    }

    @Test
    public void noNoticeWhileTheScreenIsInFront() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        StartApp.settle(activity);
        // State 2 shows the check found the update, yet with MainActivity in front no notice is
        // posted.
        assertEquals(2, SystemUpdateHelper.getInstance(activity).getState());
        assertNull(shadowOf(nm).getNotification(50014));
    }
}
