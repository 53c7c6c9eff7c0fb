/*
 * Robolectric tests of the download and install path, driven through ResultFragment's button. Each
 * starts with a screen whose check found a 300000-byte package in state 2. From there a test
 * downloads, retries after a server failure, hands a matching file to recovery, or refuses a
 * damaged file and checks again. ShadowRecoverySystemStub records the install in static fields,
 * which setUp resets.
 */
package com.melsavio.update;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;

import com.melsavio.stubs.ShadowRecoverySystemStub;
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
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;

import static com.melsavio.update.MainActivityTest.string;
import static com.melsavio.update.MainActivityTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class DownloadInstallTest {

    @Rule
    public TemporaryFolder packages = new TemporaryFolder();

    private UpdateServerStub server;
    private File pkg;
    private ActivityController<MainActivity> controller;
    private SystemUpdateHelper helper;

    @Before
    public void setUp() throws Exception {
        MainActivityTest.newProcess();
        ShadowRecoverySystemStub.reset();
        StartApp.device(true, 100, "2.0.9.1", "");
        pkg = UpdateCheckTest.addPackage(packages.getRoot(), "2.1.0.5.zip", 300000);
        server = StartApp.server(packages.getRoot());
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        StartApp.settle(controller.get());
        helper = SystemUpdateHelper.getInstance(controller.get());
        assertEquals(2, helper.getState());
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /**
     * Clicks the fragment's action button, which acts on the helper's current state and then
     * refreshes the view.
     */
    private void tap() {
        controller.get().findViewById(R.id.action).performClick();
    }

    /**
     * From state 2 a tap starts the download; waiting for state 4 and settling leaves the button
     * reading install.
     */
    private void download() throws Exception {
        tap();
        StartApp.await(() -> helper.getState() == 4);
        StartApp.settle(controller.get());
    }

    @Test
    public void aFinishedDownloadOffersTheInstallAndNotifies() throws Exception {
        tap();
        assertEquals(3, helper.getState());
        // ResultFragment enables the button only in states 2, 4 and 5, so it stays off while
        // downloading.
        assertFalse(controller.get().findViewById(R.id.action).isEnabled());
        SUSpHelper sp = SUSpHelper.getInstance(controller.get());
        long downloadId = sp.getLong("downloadId", -1);
        helper.startDownLoad();
        // A second start during a download leaves the stored downloadId unchanged.
        assertEquals(downloadId, sp.getLong("downloadId", -1));
        // Pausing takes the screen out of the foreground, which BackgroundCheckTest shows is
        // needed for a notice to be posted.
        controller.pause();
        StartApp.await(() -> helper.getState() == 4);
        StartApp.settle(controller.get());
        assertEquals(string(R.string.install), text(controller.get(), R.id.action));
        assertEquals("100%", text(controller.get(), R.id.percent));
        NotificationManager nm = (NotificationManager) controller.get().getSystemService(Context.NOTIFICATION_SERVICE);
        Notification notice = shadowOf(nm).getNotification(50014);
        assertEquals(string(R.string.down_succ), shadowOf(notice).getContentText().toString());
    }

    @Test
    public void aPackageTheServerNoLongerHasFailsAndMayBeRetried() throws Exception {
        // With the file deleted, the server cannot supply the package, so the download fails.
        assertTrue(pkg.delete());
        tap();
        StartApp.await(() -> string(R.string.down_error).equals(ShadowToast.getTextOfLatestToast()));
        StartApp.settle(controller.get());
        // After the failure the helper is back in state 2 and the button is enabled again, so
        // another tap retries.
        assertEquals(2, helper.getState());
        assertEquals(string(R.string.download), text(controller.get(), R.id.action));
        assertTrue(controller.get().findViewById(R.id.action).isEnabled());
    }

    @Test
    public void aMatchingPackageIsHandedToRecovery() throws Exception {
        String md5 = SystemUpdateUtil.getMD5(pkg);
        download();
        // The second tap, made in state 4, calls installUpdate.
        tap();
        StartApp.await(() -> ShadowRecoverySystemStub.installedPackage != null);
        File installed = ShadowRecoverySystemStub.installedPackage;
        // The package is handed over from a fixed copy path, and the recovery command names that
        // path in canonical form.
        assertTrue(installed.getPath().endsWith("autoupdater/otapackage.zip"));
        assertEquals(md5, SystemUpdateUtil.getMD5(installed));
        assertTrue(ShadowRecoverySystemStub.command.startsWith("--update_package=" + installed.getCanonicalPath()));
    }

    @Test
    public void aDamagedPackageIsRefusedAndCheckedAgain() throws Exception {
        download();
        SUSpHelper sp = SUSpHelper.getInstance(controller.get());
        // The downloaded file's path is stored under the package's file name, 2.1.0.5.zip here;
        // overwriting the file makes its MD5 differ from the stored one.
        Files.write(new File(sp.getString(sp.getUpdateFileName(), "")).toPath(), "damaged".getBytes());
        long lastCheck = sp.getLong("system_update_last_check_time", 0);
        tap();
        StartApp.await(() -> string(R.string.install_error).equals(ShadowToast.getTextOfLatestToast()));
        // Refusing the file starts a new check, seen as a changed last-check time.
        StartApp.await(() -> sp.getLong("system_update_last_check_time", 0) != lastCheck);
        assertNull(ShadowRecoverySystemStub.installedPackage);
        assertEquals(2, helper.getState());
    }
}
