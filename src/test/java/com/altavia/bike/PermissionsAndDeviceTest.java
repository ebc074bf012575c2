/*
 * Exercises BKMainActivity's static helpers for permissions, country and terminal info, server
 * reporting, APK install and restart. Each helper runs against Robolectric shadows of settings,
 * telephony and the activity. setUp builds the activity first, and the tests read the permissions
 * it requested and the intents it started through its ShadowActivity. Location permission depends
 * on both the grant and the system location mode, which locationMode writes. notifyServer is
 * checked against a real local HTTP server.
 */
package com.altavia.bike;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Looper;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import com.sun.net.httpserver.HttpServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowSettings;

import java.net.InetSocketAddress;
import java.util.Arrays;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PermissionsAndDeviceTest {

    private BKMainActivity activity;
    /**
     * Holds the activity's permission requests and started intents. getNextStartedActivity removes
     * each intent as it returns it, so successive calls see successive starts.
     */
    private ShadowActivity shadow;
    private Application app;

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(BKMainActivity.class).setup().get();
        shadow = shadowOf(activity);
        app = RuntimeEnvironment.getApplication();
    }

    /**
     * Writes the secure LOCATION_MODE setting, which decides the location cases below together
     * with the grant.
     */
    private void locationMode(int mode) {
        Settings.Secure.putInt(app.getContentResolver(), Settings.Secure.LOCATION_MODE, mode);
    }

    @Test
    public void checkPermissionAsksTheRightAuthority() {
        // The overlay permission follows Settings.canDrawOverlays, not the granted-permission
        // list.
        ShadowSettings.setCanDrawOverlays(true);
        assertTrue(BKMainActivity.checkPermission(Manifest.permission.SYSTEM_ALERT_WINDOW));
        ShadowSettings.setCanDrawOverlays(false);
        assertFalse(BKMainActivity.checkPermission(Manifest.permission.SYSTEM_ALERT_WINDOW));

        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        locationMode(Settings.Secure.LOCATION_MODE_OFF);
        // Granted, yet false while location mode is off; the next lines show the same grant reads
        // true in high-accuracy mode.
        assertFalse(BKMainActivity.checkPermission(Manifest.permission.ACCESS_COARSE_LOCATION));
        locationMode(Settings.Secure.LOCATION_MODE_HIGH_ACCURACY);
        assertTrue(BKMainActivity.checkPermission(Manifest.permission.ACCESS_COARSE_LOCATION));

        // An ordinary permission depends only on the grant.
        assertFalse(BKMainActivity.checkPermission(Manifest.permission.RECORD_AUDIO));
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        assertTrue(BKMainActivity.checkPermission(Manifest.permission.RECORD_AUDIO));
    }

    @Test
    public void requestPermissionAsksForTheRightSetAndOpensSettings() throws Exception {
        // "all" asks for every permission the manifest requests, in manifest order, under request
        // code 11.
        BKMainActivity.requestPermission("all");
        ShadowActivity.PermissionsRequest all = shadow.getLastRequestedPermission();
        assertEquals(11, all.requestCode);
        String[] manifest = app.getPackageManager()
                .getPackageInfo(app.getPackageName(), PackageManager.GET_PERMISSIONS).requestedPermissions;
        // Makes sure the array comparison below is not between two empty arrays.
        assertTrue(manifest.length > 5);
        assertArrayEquals(manifest, all.requestedPermissions);

        // Asking for write storage also asks for read storage, in that order.
        BKMainActivity.requestPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        assertArrayEquals(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE},
                shadow.getLastRequestedPermission().requestedPermissions);

        locationMode(Settings.Secure.LOCATION_MODE_OFF);
        // Coarse location also asks for fine. With location mode off, it additionally opens the
        // location source settings screen.
        BKMainActivity.requestPermission(Manifest.permission.ACCESS_COARSE_LOCATION);
        assertArrayEquals(new String[]{Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION},
                shadow.getLastRequestedPermission().requestedPermissions);
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, shadow.getNextStartedActivity().getAction());

        // The overlay permission is not requested through a dialog; the manage-overlay screen is
        // opened for this app's own package.
        BKMainActivity.requestPermission(Manifest.permission.SYSTEM_ALERT_WINDOW);
        Intent overlay = shadow.getNextStartedActivity();
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, overlay.getAction());
        assertEquals("package:com.altavia.bike.two", overlay.getDataString());

        // Denied with no rationale left to show: the app's own settings screen.
        activity.onRequestPermissionsResult(111, new String[]{Manifest.permission.RECORD_AUDIO},
                new int[]{PackageManager.PERMISSION_DENIED});
        // A denied result for this request code started the app details settings screen.
        Intent settings = shadow.getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
        // Uri.fromParts builds a package: URI whose scheme-specific part is the package name.
        assertEquals(Uri.fromParts("package", "com.altavia.bike.two", null), settings.getData());
    }

    @Test
    public void deviceInfoCountryAndTerminal() {
        TelephonyManager telephony = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
        // The SIM country comes back upper-cased: "cn" becomes "CN".
        shadowOf(telephony).setSimCountryIso("cn");
        assertEquals("CN", BKMainActivity.getCountry());
        // With an empty SIM country, getCountry falls back to the locale's country, upper-cased.
        shadowOf(telephony).setSimCountryIso("");
        assertEquals(BKMainActivity.getLocale().getCountry().toUpperCase(), BKMainActivity.getCountry());

        // Terminal info is 13 semicolon-separated fields: the manufacturer as fac= comes first and
        // the inner version as inner= comes last.
        String[] parts = BKMainActivity.getTerminalInfo().split(";");
        assertEquals(13, parts.length);
        assertEquals("fac=" + BKMainActivity.getManufacturer(), parts[0]);
        assertEquals("inner=" + BKMainActivity.getInner_Ver(), parts[12]);
        assertFalse(BKMainActivity.getLinuxCore_Ver().isEmpty());
    }

    @Test
    public void notifyServerPostsOnTheProtocolThread() throws Exception {
        BlockingQueue<String> received = new ArrayBlockingQueue<>(1);
        // Port 0 lets the system pick a free port; getAddress().getPort() reads it back for the
        // URL.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/report", exchange -> {
            received.add(new String(exchange.getRequestBody().readAllBytes(), "UTF-8"));
            // The length 2 matches the two bytes of "ok" written next.
            exchange.sendResponseHeaders(200, 2);
            exchange.getResponseBody().write("ok".getBytes());
            exchange.close();
        });
        server.start();
        try {
            BKMainActivity.notifyServer("http://127.0.0.1:" + server.getAddress().getPort() + "/report", "ride=1");
            // The body is awaited for up to 10 s instead of being read at once, because the post
            // happens off the test thread.
            assertEquals("ride=1", received.poll(10, TimeUnit.SECONDS));
        } finally {
            // Stops the server in finally, so the port is freed even when the assertion fails.
            server.stop(0);
        }
    }

    @Test
    public void installApkAndGo2MainActivityStartTheirScreens() {
        // The main looper is idled so that anything installApk posted to the main thread has run
        // before the started intent is read.
        BKMainActivity.installApk("/sdcard/update.apk");
        shadowOf(Looper.getMainLooper()).idle();
        Intent install = shadow.getNextStartedActivity();
        // The installer gets a file: URI of the given path and the APK MIME type. Starting it also
        // finishes the activity.
        assertEquals(Uri.parse("file:///sdcard/update.apk"), install.getData());
        assertEquals("application/vnd.android.package-archive", install.getType());
        assertTrue(activity.isFinishing());

        BKMainActivity.Go2MainActivity(activity);
        shadowOf(Looper.getMainLooper()).idle();
        // Go2MainActivity starts an intent equal to the activity's own launch intent.
        assertEquals(activity.getIntent(), shadow.getNextStartedActivity());
    }
}
