package com.melsavio.update;

import android.content.Context;
import android.content.res.Configuration;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.webkit.WebView;

import com.melsavio.stubs.StartApp;
import com.melsavio.stubs.UpdateServerStub;
import com.melsavio.updateconfig.CZUpdateUtils;
import com.melsavio.utils.basic.HashUtils;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.Locale;

import static com.melsavio.update.MainActivityTest.string;
import static com.melsavio.update.MainActivityTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class UpdateCheckTest {

    @Rule
    public TemporaryFolder packages = new TemporaryFolder();

    private UpdateServerStub server;

    @Before
    public void setUp() {
        MainActivityTest.newProcess();
        StartApp.device(true, 100, "2.0.9.1", "Phoenix 2.0.9");
    }

    @After
    public void tearDown() {
        // Not every test starts a stub server, and one test stops its own and sets the field to
        // null.
        if (server != null) {
            server.stop();
        }
    }

    /**
     * The Random is seeded with the size, so a given size always writes the same bytes and keeps
     * the MD5 stable across runs; the file name carries the version, or the from and to versions
     * for a delta.
     */
    static File addPackage(File folder, String name, int size) throws Exception {
        File f = new File(folder, name);
        byte[] data = new byte[size];
        new java.util.Random(size).nextBytes(data);
        Files.write(f.toPath(), data);
        return f;
    }

    private ActivityController<MainActivity> openScreen() throws Exception {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        StartApp.settle(controller.get());
        return controller;
    }

    @Test
    public void aNewerPackageShowsTheResultScreen() throws Exception {
        addPackage(packages.getRoot(), "2.1.0.5.zip", 4096);
        // A .txt file named for the version is the changelog that the WebView loads.
        Files.write(new File(packages.getRoot(), "2.1.0.5.txt").toPath(), "Fixes".getBytes());
        server = StartApp.server(packages.getRoot());
        MainActivity activity = openScreen().get();
        assertEquals(2, SystemUpdateHelper.getInstance(activity).getState());
        assertEquals("2.1.0.5", text(activity, R.id.new_version));
        assertEquals(string(R.string.download), text(activity, R.id.action));
        assertTrue(shadowOf((WebView) activity.findViewById(R.id.changelog)).getLastLoadedUrl().endsWith("/2.1.0.5.txt"));
    }

    @Test
    public void noNewerPackageOrARefusedCheckShowsTheDoneView() throws Exception {
        // A package with the installed version is not newer, so no update is stored.
        addPackage(packages.getRoot(), "2.0.9.1.zip", 100);
        server = StartApp.server(packages.getRoot());
        MainActivity activity = openScreen().get();
        assertEquals(string(R.string.check_last_res), text(activity, R.id.center_text));
        assertEquals("Phoenix 2.0.9", text(activity, R.id.version));
        server.stop();

        MainActivityTest.newProcess();
        addPackage(packages.getRoot(), "2.1.0.5.zip", 100);
        // The stub built with "another-key" and the app secret refuses the check, leaving state 0
        // and the done view.
        server = new UpdateServerStub(StartApp.PORT, "another-key", string(R.string.app_secret), packages.getRoot());
        activity = openScreen().get();
        assertEquals(0, SystemUpdateHelper.getInstance(activity).getState());
        assertEquals(string(R.string.check_last_res), text(activity, R.id.center_text));
    }

    @Test
    public void aCompleteDeltaIsOfferedInPlaceOfTheFullPackage() throws Exception {
        addPackage(packages.getRoot(), "2.1.0.5.zip", 4096);
        // The delta is named from the installed version to the new one.
        File delta = addPackage(packages.getRoot(), "2.0.9.1-2.1.0.5.zip", 1024);
        server = StartApp.server(packages.getRoot());
        MainActivity activity = openScreen().get();
        SUSpHelper sp = SUSpHelper.getInstance(activity);
        assertTrue(sp.getString("url", "").endsWith("/2.0.9.1-2.1.0.5.zip"));
        assertEquals(SystemUpdateUtil.getMD5(delta), sp.getString("md5", ""));
        // The stored size is the delta's 1024 bytes, not the full package's 4096.
        assertEquals("1024", sp.getString("size", ""));
        server.stop();
        // Setting the field to null keeps tearDown from stopping this server a second time.
        server = null;

        // A delta without its url and md5: the full package is taken.
        MainActivityTest.newProcess();
        String secret = string(R.string.app_secret);
        // A hand-built server sends a reply the stub would not, encrypted under the app secret
        // with CryptUtil's IV-first AES layout so the app can decrypt it.
        HttpServer partial = HttpServer.create(new InetSocketAddress("localhost", StartApp.PORT), 0);
        partial.createContext("/", ex -> {
            byte[] answer;
            try {
                // The delta has a size but an empty url and md5, so it cannot be used.
                answer = CryptUtil.encrypt(("{\"version\":\"2.1.0.5\",\"delta\":{\"url\":\"\",\"md5\":\"\",\"size\":\"1\"},"
                        + "\"full\":{\"url\":\"http://localhost/full.zip\",\"md5\":\"abc\",\"size\":\"9\"}}").getBytes(),
                        secret, "AES/CBC/PKCS5Padding");
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
            ex.sendResponseHeaders(200, answer.length);
            ex.getResponseBody().write(answer);
            ex.close();
        });
        partial.start();
        try {
            activity = openScreen().get();
            sp = SUSpHelper.getInstance(activity);
            // The full package's values are stored as sent; "abc" is no real MD5, but hasUpdate
            // only needs it to be non-empty, so the state is 2.
            assertEquals("http://localhost/full.zip", sp.getString("url", ""));
            assertEquals("abc", sp.getString("md5", ""));
            assertEquals(2, SystemUpdateHelper.getInstance(activity).getState());
        } finally {
            // Stopping the server in finally frees the port even when an assertion fails.
            partial.stop(0);
        }
    }

    @Test
    public void theMidComesFromTheAndroidIdWithoutImeiOrMacAndStays() {
        Context app = RuntimeEnvironment.getApplication();
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setDeviceId(null);
        shadowOf(((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).getConnectionInfo()).setMacAddress(null);
        // With no IMEI and no MAC, the ANDROID_ID alone follows Build.MANUFACTURER and Build.MODEL
        // in the hashed string.
        Settings.System.putString(app.getContentResolver(), Settings.System.ANDROID_ID, "a1b2c3");
        String mid = CZUpdateUtils.getMid(app);
        assertEquals(HashUtils.getMD5(Build.MANUFACTURER + "&" + Build.MODEL + "&a1b2c3"), mid);
        Settings.System.putString(app.getContentResolver(), Settings.System.ANDROID_ID, "d4e5f6");
        // A changed ANDROID_ID leaves getMid's result unchanged, so the first value is kept and
        // reused.
        assertEquals(mid, CZUpdateUtils.getMid(app));
    }

    @Test
    public void theImeiAndWifiMacMakeTheMid() {
        Context app = RuntimeEnvironment.getApplication();
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setDeviceId("356938035643809");
        shadowOf(((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).getConnectionInfo())
                .setMacAddress("0a:1b:2c:3d:4e:5f");
        // The IMEI and MAC are joined with no separator after the last "&".
        assertEquals(HashUtils.getMD5(Build.MANUFACTURER + "&" + Build.MODEL + "&3569380356438090a:1b:2c:3d:4e:5f"),
                CZUpdateUtils.getMid(app));
    }

    @Test
    public void aLanguageChangeWhileAnUpdateIsShownChecksAgain() throws Exception {
        addPackage(packages.getRoot(), "2.1.0.5.zip", 4096);
        server = StartApp.server(packages.getRoot());
        ActivityController<MainActivity> controller = openScreen();
        MainActivity activity = controller.get();
        SUSpHelper sp = SUSpHelper.getInstance(controller.get());
        long firstCheck = sp.getLong("system_update_last_check_time", 0);
        Configuration config = new Configuration(controller.get().getResources().getConfiguration());
        config.setLocale(Locale.FRANCE);
        controller.configurationChange(config);
        // The same Activity instance after the change means MainActivity handles the locale change
        // itself rather than being recreated.
        assertSame(activity, controller.get());
        StartApp.settle(controller.get());
        // A new last-check time shows that the locale change started a second check, while the
        // result screen's state 2 remains.
        assertNotEquals(firstCheck, sp.getLong("system_update_last_check_time", 0));
        assertEquals(2, SystemUpdateHelper.getInstance(controller.get()).getState());
    }
}
