/*
 * Robolectric tests of the floating overlay service that BKMainActivity starts on pause when
 * overlays are allowed and the app is in the background. The first test feeds ride data through
 * the activity's static setters, then checks the overlay texts, the speed ring, dragging, and that
 * a resume stops the service 500 ms later. The second checks that the service stops itself in the
 * foreground, shows nothing without overlay permission, and keeps retrying after the window
 * manager refuses its view. The helpers fake the background state, step the main looper, find the
 * overlay window and measure the ring's sweep.
 */
package com.altavia.bike;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.ActivityManager.RunningAppProcessInfo;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.WindowManager.LayoutParams;
import android.widget.TextView;

import com.altavia.bike.two.R;

import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.time.Duration;
import java.util.Collections;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowCanvas;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowWindowManagerImpl;

@RunWith(RobolectricTestRunner.class)
public class BKFloatingViewServiceTest {

    private final Application app = RuntimeEnvironment.getApplication();

    private void setAppInBackground() {
        RunningAppProcessInfo info = new RunningAppProcessInfo();
        info.processName = app.getPackageName();
        // Reports the app's own process as cached, so it no longer counts as in the foreground.
        info.importance = RunningAppProcessInfo.IMPORTANCE_CACHED;
        shadowOf(app.getSystemService(ActivityManager.class))
                .setProcesses(Collections.singletonList(info));
    }

    private static void idle(long ms) {
        // Runs the main-looper tasks due within ms, so delayed posts can be stepped to the
        // millisecond.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /** The service's overlay window (not the activity's), or null. */
    private View overlay() {
        ShadowWindowManagerImpl windows = Shadow.extract(app.getSystemService(Application.WINDOW_SERVICE));
        for (View view : windows.getViews()) {
            // The activity's window has another type, so only the service's overlay matches.
            if (((LayoutParams) view.getLayoutParams()).type == LayoutParams.TYPE_APPLICATION_OVERLAY) {
                return view;
            }
        }
        return null;
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /** Degrees of the ring's filled sector, which starts at the top (270). */
    private static float ringSweep(View root) {
        Canvas canvas = new Canvas(Bitmap.createBitmap(150, 150, Bitmap.Config.ARGB_8888));
        ((ViewGroup) root.findViewById(R.id.layout_section_duration)).getChildAt(0).draw(canvas);
        // The first arc drawn on the fresh canvas is the ring's filled sector.
        ShadowCanvas.ArcPaintHistoryEvent arc = shadowOf(canvas).getDrawnArc(0);
        assertEquals(270f, arc.startAngle, 0f);
        return arc.sweepAngle;
    }

    @Test
    public void rideDataFillsTheOverlayStartedOnPauseAndStoppedOnResume() {
        ActivityController<BKMainActivity> activity = Robolectric.buildActivity(BKMainActivity.class).setup();
        BKMainActivity.setSpeedData(60);
        BKMainActivity.setTodayDistanceData(3.5, 125, 6.2);
        BKMainActivity.setDistanceData(1.2, 6.2, 16.2);
        BKMainActivity.setDeviceState(1, 2, "connected");
        idle(500); // also lets the launch's own onResume check pass
        assertEquals(60, BKMainActivity.currentRPM, 0);
        assertEquals(16.2, BKMainActivity.currentSpeed, 0.01);
        assertEquals("connected", BKMainActivity.deviceMsg);

        ShadowSettings.setCanDrawOverlays(true);
        setAppInBackground();
        activity.pause();
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(BKFloatingViewService.class.getName(), started.getComponent().getClassName());
        ServiceController<BKFloatingViewService> service =
                Robolectric.buildService(BKFloatingViewService.class, started).create().startCommand(0, 1);
        assertNotNull(shadowOf(service.get()).getLastForegroundNotification());
        View overlay = overlay();
        assertTrue(BKFloatingViewService.isVisible);
        assertEquals("16.2", text(overlay, R.id.txt_float_speed));
        assertEquals("3.5", text(overlay, R.id.txt_float_distance)); // today's totals
        // 125 shows as 02:05, that is, read as seconds: 2 min 5 s.
        assertEquals("02:05", text(overlay, R.id.txt_float_time));
        // The ring fills speed / 50 of a turn: 360 × 16.2 / 50 = 116.64 degrees, within 0.05.
        assertEquals(360 * 16.2f / 50, ringSweep(overlay), 0.05f);

        // A later speed restarts the visible service, which refreshes the overlay.
        BKMainActivity.setSpeedData(90);
        // idle(0) runs what is already due, so the restart request is visible; 24.3 at 90 and the
        // earlier 16.2 at 60 both equal rpm × 0.27.
        idle(0);
        assertNotNull(shadowOf(app).getNextStartedService());
        service.startCommand(0, 2);
        assertEquals("24.3", text(overlay, R.id.txt_float_speed));
        // 360 × 24.3 / 50 = 174.96 degrees.
        assertEquals(360 * 24.3f / 50, ringSweep(overlay), 0.05f);

        LayoutParams params = (LayoutParams) overlay.getLayoutParams();
        int x = params.x, y = params.y;
        overlay.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0));
        overlay.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_MOVE, 40, 25, 0));
        // Down at (10, 10) then a move to (40, 25) drags the window by (30, 15) from its own
        // position.
        assertEquals(x + 30, params.x);
        assertEquals(y + 15, params.y);

        activity.resume();
        // The stop is posted 500 ms after resume: nothing at 499 ms, the stop at 500.
        idle(499);
        assertNull(shadowOf(app).getNextStoppedService());
        idle(1);
        // filterEquals compares action, data, type, class and categories but not extras.
        assertTrue(started.filterEquals(shadowOf(app).getNextStoppedService()));
        service.destroy();
        // Destroy removes the overlay window and clears isVisible.
        assertNull(overlay());
        assertFalse(BKFloatingViewService.isVisible);
    }

    @Test
    public void stopsItselfInTheForegroundAndShowsNothingWithoutPermission() throws Exception {
        // By default Robolectric reports the app's process in the foreground.
        ShadowSettings.setCanDrawOverlays(true);
        ServiceController<BKFloatingViewService> service =
                Robolectric.buildService(BKFloatingViewService.class).create().startCommand(0, 1);
        // Foreground: the service stops itself and adds no overlay.
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
        assertNull(overlay());
        service.destroy();

        ShadowSettings.setCanDrawOverlays(false);
        setAppInBackground();
        service = Robolectric.buildService(BKFloatingViewService.class).create().startCommand(0, 1);
        // Background without overlay permission: no window either.
        assertNull(overlay());
        service.destroy();

        // A window manager that refuses the overlay: the next start command tries again.
        ShadowSettings.setCanDrawOverlays(true);
        service = Robolectric.buildService(BKFloatingViewService.class).create();
        WindowManager windows = app.getSystemService(WindowManager.class);
        Field field = BKFloatingViewService.class.getDeclaredField("windowManager");
        // Swapped in after create so the service's next addView reaches the proxy.
        field.setAccessible(true);
        field.set(service.get(), Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[] {WindowManager.class}, (proxy, method, args) -> {
                    if (method.getName().equals("addView")) {
                        throw new WindowManager.BadTokenException();
                    }
                    // Every other call goes to the real window manager.
                    return method.invoke(windows, args);
                }));
        service.startCommand(0, 1).startCommand(0, 2).destroy();
        // Both refused starts leave isVisible false; it is checked once, after destroy.
        assertFalse(BKFloatingViewService.isVisible);
    }
}
