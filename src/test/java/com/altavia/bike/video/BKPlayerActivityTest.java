/*
 * Tests that BKMainActivity's static calls drive the player and web screens. Play makes the main
 * activity start an intent; the test builds BKPlayerActivity from that intent, with script and
 * video served by a local HTTP server, and waits until the script shows. It then seeks into the
 * next section, pushes ride data and device state, and calls StopVideo, which finishes the player
 * and clears its static _instance. OpenURL likewise starts an intent from which BKWebActivity is
 * built and checked for the loaded page.
 */
package com.altavia.bike.video;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;
import android.widget.VideoView;

import com.altavia.bike.BKMainActivity;
import com.altavia.bike.two.R;
import com.altavia.bike.webview.BKWebActivity;
import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class BKPlayerActivityTest {

    /**
     * Lines are tab-separated, CRLF-terminated: tag, kind, then values. S1 is a 60 s "Warm up"
     * section with speed limit 80 and a chart. S2 is a 120 s "Climb" section with limit 95 and no
     * chart.
     */
    private static final byte[] SCRIPT = ("HEAD\tVERSION\t1\r\n"
            + "S1\tSECTION\tWarm up\t60\t80\t1\t3\t1\r\n"
            + "S1\tCHART\tSpin!\r\n"
            + "S2\tSECTION\tClimb\t120\t95\t2\t5\t2\r\n").getBytes(StandardCharsets.UTF_8);

    /**
     * Finds the TextView with this id and returns its text as a String.
     */
    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void playShowsTheScriptAndTheRideDataUntilStopVideo() throws Exception {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            // A path ending in .txt gets the script; any other path gets 16 zero bytes as the
            // video.
            byte[] body = exchange.getRequestURI().getPath().endsWith(".txt") ? SCRIPT : new byte[16];
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        try {
            Activity main = Robolectric.buildActivity(BKMainActivity.class).setup().get();
            String base = "http://127.0.0.1:" + server.getAddress().getPort();
            // The same id 7 is passed to StopVideo at the end.
            BKMainActivity.Play(7, base + "/course.txt", base + "/course.mp4", "Ready", "Thanks");
            shadowOf(Looper.getMainLooper()).idle();
            Intent intent = shadowOf(main).getNextStartedActivity();
            // Robolectric only records the started intent, so the player is built from it here.
            ActivityController<BKPlayerActivity> controller =
                    Robolectric.buildActivity(BKPlayerActivity.class, intent).setup();
            BKPlayerActivity player = controller.get();
            // _instance points at the live player until StopVideo clears it.
            assertSame(player, BKPlayerActivity._instance);
            VideoView video = player.findViewById(R.id.player_video);
            assertEquals(base + "/course.mp4", shadowOf(video).getVideoURIString());

            // The script arrives off the main thread, so the test idles the main looper every 20
            // ms for up to 10 s until the section label has text.
            long end = System.currentTimeMillis() + 10000;
            while (text(player, R.id.player_section).isEmpty() && System.currentTimeMillis() < end) {
                shadowOf(Looper.getMainLooper()).idle();
                Thread.sleep(20);
            }
            // The section label formats the section name with its speed limit.
            assertEquals(player.getString(R.string.player_section, "Warm up", 80), text(player, R.id.player_section));
            assertEquals("Spin!", text(player, R.id.player_chart));
            // The message shown comes from Play's fourth argument.
            assertEquals("Ready", text(player, R.id.player_message));

            // 61000 ms is past S1's 60 s. After one second of looper time the label moves to S2,
            // and the chart clears because S2 has none.
            video.seekTo(61000);
            shadowOf(Looper.getMainLooper()).idleFor(1, TimeUnit.SECONDS);
            assertEquals(player.getString(R.string.player_section, "Climb", 95), text(player, R.id.player_section));
            assertEquals("", text(player, R.id.player_chart));

            // The speed shows through a format that takes 60.0, a double. Of setDistanceData's
            // three values, the first goes to the distance label and the second to the pace label.
            BKMainActivity.setSpeedData(60);
            BKMainActivity.setDistanceData(1.25, 4.5, 16.2);
            BKMainActivity.setDeviceState(1, 2, "Bike connected");
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(player.getString(R.string.player_speed, 60.0), text(player, R.id.player_speed));
            assertEquals(player.getString(R.string.player_distance, 1.25), text(player, R.id.player_distance));
            assertEquals(player.getString(R.string.player_pace, 4.5), text(player, R.id.player_pace));
            assertEquals("Bike connected", text(player, R.id.player_device));

            BKMainActivity.setDeviceState(1, 0, "Bike lost");
            // isFinishing and the null _instance are checked before the looper is idled, so
            // StopVideo must do both at once.
            BKMainActivity.StopVideo(7);
            assertTrue(player.isFinishing());
            assertNull(BKPlayerActivity._instance);
            shadowOf(Looper.getMainLooper()).idle();
            // Runs the remaining lifecycle so the player's teardown also executes.
            controller.pause().stop().destroy();
        } finally {
            server.stop(0);
        }
    }

    @Test
    public void openUrlShowsThePageInBKWebActivity() {
        Activity main = Robolectric.buildActivity(BKMainActivity.class).setup().get();
        BKMainActivity.OpenURL("https://example.com/course");
        Intent intent = shadowOf(main).getNextStartedActivity();
        Activity web = Robolectric.buildActivity(BKWebActivity.class, intent).setup().get();
        ViewGroup content = web.findViewById(android.R.id.content);
        // The content view's first child is the WebView, which must have loaded the URL given to
        // OpenURL.
        assertEquals("https://example.com/course", shadowOf((WebView) content.getChildAt(0)).getLastLoadedUrl());
    }
}
