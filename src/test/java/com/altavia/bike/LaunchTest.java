/*
 * Boots the app under Robolectric and checks what happens at start. The application must write its
 * log file and initialise payment before any activity exists. The launcher activity then becomes
 * the main activity for the Unity side, resets today's distance and duration, turns on immersive
 * flags when it gains focus, and consumes the back key. An instance created with the
 * brought-to-front flag finishes during create and skips the reset.
 */
package com.altavia.bike;

import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;

import com.lormenia.utils.LogWatcher;
import com.priderio.unity.QibaMainActivity;
import com.unity3d.player.UnityPlayer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.io.File;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class LaunchTest {

    @Test
    public void appStartsTheLauncherWhichResetsTodayKeepsImmersiveModeAndSwallowsBack() {
        // These checks run before any activity is built, so they can only pass through the
        // application's own startup.
        assertTrue(RuntimeEnvironment.getApplication() instanceof TCApplication);
        assertTrue(new File(LogWatcher.LOG_PATH).isFile());
        assertTrue(ShadowLog.getLogsForTag("PayManager").stream().anyMatch(l -> l.msg.equals("init:UNITY3D")));

        // Nonzero values, so that the reset to 0 during setup can be seen.
        BKMainActivity.currentDistance = 12;
        BKMainActivity.currentDuration = 34;
        BKMainActivity activity = Robolectric.buildActivity(BKMainActivity.class).setup().get();
        assertSame(activity, QibaMainActivity.getMainActivity());
        assertSame(activity, UnityPlayer.currentActivity);
        assertEquals(0, BKMainActivity.currentDistance, 0);
        assertEquals(0, BKMainActivity.currentDuration, 0);
        // Registered with WeChat: the API answers (WeChat is not installed here).
        assertFalse(BKMainActivity.checkVersionValid(activity));

        activity.onWindowFocusChanged(true);
        int immersive = View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN
                | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
        // The mask keeps only the three immersive bits, so other visibility flags the activity
        // sets do not affect the comparison.
        assertEquals(immersive, activity.getWindow().getDecorView().getSystemUiVisibility() & immersive);

        // True means the key was consumed; isFinishing staying false shows back does not close the
        // launcher.
        assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        assertFalse(activity.isFinishing());
    }

    @Test
    public void anInstanceThatBroughtTheTaskToFrontFinishesAtOnce() {
        BKMainActivity.currentDistance = 12;
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), BKMainActivity.class)
                .addFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
        // Only create() runs here, and the activity finishes inside it. currentDistance stays 12,
        // so the reset is not reached on this path.
        BKMainActivity activity = Robolectric.buildActivity(BKMainActivity.class, intent).create().get();
        assertTrue(activity.isFinishing());
        assertEquals(12, BKMainActivity.currentDistance, 0);
    }
}
