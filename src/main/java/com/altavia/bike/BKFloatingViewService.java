/*
 * Shows a small draggable overlay window with the current speed, distance and elapsed ride time
 * while the app is not in the foreground, and keeps the service in the foreground with a
 * notification. onCreate prepares the shared window layout params, posts the notification and
 * starts a 100 ms loop on the main looper that pokes both parsers. Each start command either stops
 * the service (app in front), attaches the overlay on first use, or refreshes it from
 * BKMainActivity's static fields. The overlay text is refreshed only by start commands, not by the
 * loop. The drag listener edits the same layoutParams, so a dragged position survives later
 * refreshes.
 */
package com.altavia.bike;

import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.provider.Settings;
import android.support.annotation.Nullable;
import android.support.v4.app.NotificationCompat;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.priderio.unity.bluetooth.BluetoothParser;
import com.priderio.unity.utils.LogUtils;
import com.misavo.parser.WaveParser;
import com.altavia.bike.two.R;
import com.altavia.bike.video.MaskProgress;

import java.util.List;

public class BKFloatingViewService extends Service {

    private static String TAG = "FLOATVIEW";
    private View displayView;
    private TextView speedText;
    private TextView distanceText;
    private TextView timeText;
    private WindowManager windowManager;
    private WindowManager.LayoutParams layoutParams;
    private static Notification notification;
    public static boolean isVisible;
    public Handler mmiHandler;
    private Runnable runnable;
    private static Typeface fontFace;
    private MaskProgress speedProgress;

    /**
     * Only builds the polling Runnable; onCreate posts its first run. An existing handler is
     * reused.
     */
    void SetupUpdateTimer() {
        if (mmiHandler == null)
            mmiHandler = new Handler(Looper.getMainLooper());
        // Re-posts itself every 100 ms and polls both parsers for new data
        runnable = new Runnable() {
            public void run() {
                mmiHandler.postDelayed(runnable, 100);

                BluetoothParser.notifyEventWrapper(1, 1);
                WaveParser.notifyEvent(WaveParser.EVENT_UPDATEDATA, 1);
            }
        };
    }

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
        layoutParams = new WindowManager.LayoutParams();
        // From API 26 app overlays must use TYPE_APPLICATION_OVERLAY; older releases take
        // TYPE_PHONE.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            layoutParams.type = WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY;
        } else {
            layoutParams.type = WindowManager.LayoutParams.TYPE_PHONE;
        }
        layoutParams.format = PixelFormat.RGBA_8888;
        layoutParams.gravity = Gravity.LEFT | Gravity.TOP;
        // NOT_FOCUSABLE leaves key input with whatever is underneath, and NOT_TOUCH_MODAL lets
        // touches outside the 150 dp square reach other windows.
        layoutParams.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL;
        // With LEFT|TOP gravity, x and y are offsets from the screen's top-left corner, so the
        // window starts 80 dp in from both edges; the drag listener changes these offsets.
        layoutParams.width = DPUtils.dip2px(150);
        layoutParams.height = DPUtils.dip2px(150);
        layoutParams.x = DPUtils.dip2px(80);
        layoutParams.y = DPUtils.dip2px(80);
        // The service is promoted to foreground before the polling loop is first posted.
        startForeground(this);
        SetupUpdateTimer();
        mmiHandler.postDelayed(runnable, 100);
    }

    /**
     * Static so any Service can be promoted. The notification is not auto-cancelled, is kept in
     * the static field, and is shown under id 110.
     */
    public static void startForeground(Service service) {
        NotificationManager notificationManager = (NotificationManager) service.getSystemService(Context.NOTIFICATION_SERVICE);
        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(service);
        notificationBuilder.setContentTitle("\u9a91\u5df4\u52a8\u611f\u5355\u8f66\u6b63\u5728\u8fd0\u884c").
                setContentText("").setWhen(System.currentTimeMillis()).
                setPriority(NotificationCompat.PRIORITY_HIGH)
                .setSmallIcon(R.drawable.ic_launcher).setAutoCancel(false);
        notification = notificationBuilder.build();
        service.startForeground(110, notification);
    }

    @Override
    public void onDestroy() {
        // displayView is null when permission was missing or addView failed, so only an attached
        // view is removed.
        if (displayView != null) {
            windowManager.removeView(displayView);
            displayView = null;
            isVisible = false;
        }
        mmiHandler.removeCallbacks(runnable);
        notification = null;
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        // When the app's own process is in front the overlay is not wanted, so the service stops
        // itself and onDestroy detaches any shown view.
        if (isAppOnForeground()) {
            stopSelf();
        } else {
            if (displayView == null) {
                Log.d(TAG, "no visible ========");
                showFloatingWindow();
            } else {
                Log.d(TAG, "is visible ========");
                updateFloatingWindow();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    private void showFloatingWindow() {
        // Without overlay permission on API 23+ it returns with displayView still null, so every
        // later start command tries again.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (!Settings.canDrawOverlays(this)) {
                LogUtils.d(TAG, "showFloatingWindow ================ false");
                return;
            }
        }
        // The font is loaded once and cached in a static field for later windows.
        if (fontFace == null)
            fontFace = Typeface.createFromAsset(getAssets(), "fonts/lcdd.ttf");
        displayView = LayoutInflater.from(this).inflate(R.layout.text_display, null);
        displayView.setOnTouchListener(new FloatingOnTouchListener());
        speedText = displayView.findViewById(R.id.txt_float_speed);
        distanceText = displayView.findViewById(R.id.txt_float_distance);
        timeText = displayView.findViewById(R.id.txt_float_time);
        speedText.setTypeface(fontFace);
        distanceText.setTypeface(fontFace);
        timeText.setTypeface(fontFace);
        initSpeedProgress();
        try {
            windowManager.addView(displayView, layoutParams);
            displayView.setOnTouchListener(new FloatingOnTouchListener());
            // updateFloatingWindow calls updateViewLayout, which needs the view already attached,
            // so it must run after addView.
            updateFloatingWindow();
            isVisible = true;
        } catch (RuntimeException e) {
            e.printStackTrace();
            // Not attached, so the next start command tries again and onDestroy has none to remove.
            displayView = null;
        }

    }

    /**
     * Fills the container with a MaskProgress whose max is 360, so progress is in degrees starting
     * at 270; the initial 350 is replaced by the first update.
     */
    void initSpeedProgress() {
        FrameLayout progressContainer = displayView.findViewById(R.id.layout_section_duration);
        speedProgress = new MaskProgress(this);
        speedProgress.setBackgroundResId(R.drawable.float_bg);
        speedProgress.setContentResId(R.drawable.float_progress);
        speedProgress.setMax(360);
        speedProgress.setStartAngle(270);
        speedProgress.setProgress(350);
        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        progressContainer.addView(speedProgress, layoutParams);
    }

    /**
     * Speed is capped at 50 and scaled to degrees: 25 gives 180, 60 is capped to 50 and gives a
     * full 360. Duration is cut to whole seconds and minutes are not capped: 125.7 shows "02:05",
     * 3700 shows "61:40".
     */
    private void updateFloatingWindow() {
        windowManager.updateViewLayout(displayView, layoutParams);
        speedText.setText(String.format("%.1f", BKMainActivity.currentSpeed));
        float speed = (float) BKMainActivity.currentSpeed;
        if (speed > 50) {
            speed = 50;
        }
        speedProgress.setProgress(360 * speed / 50);
        distanceText.setText(String.format("%.1f", BKMainActivity.currentDistance));
        int duration = (int) BKMainActivity.currentDuration;
        int min = duration / 60;
        int sec = duration % 60;
        timeText.setText(String.format("%02d:%02d", min, sec));

    }

    /**
     * Drags the overlay by raw screen coordinates, since view-relative ones shift as the window
     * itself moves. Returning false leaves the event unconsumed.
     */
    private class FloatingOnTouchListener implements View.OnTouchListener {
        private int x;
        private int y;

        @Override
        public boolean onTouch(View view, MotionEvent event) {
            final int action = event.getAction();
            switch (action) {
                case MotionEvent.ACTION_DOWN:
                    x = (int) event.getRawX();
                    y = (int) event.getRawY();
                    break;
                case MotionEvent.ACTION_MOVE:
                    int nowX = (int) event.getRawX();
                    int nowY = (int) event.getRawY();
                    int movedX = nowX - x;
                    int movedY = nowY - y;
                    // Keeping the latest position makes each move incremental: down at x 100, move
                    // to 130 shifts the window 30, a further move to 135 shifts it 5.
                    x = nowX;
                    y = nowY;
                    layoutParams.x = layoutParams.x + movedX;
                    layoutParams.y = layoutParams.y + movedY;
                    windowManager.updateViewLayout(view, layoutParams);
                    break;
                default:
                    break;
            }
            return false;
        }
    }

    /**
     * Looks for a running process named as this package with IMPORTANCE_FOREGROUND; a null list
     * counts as background.
     */
    public boolean isAppOnForeground() {
        ActivityManager activityManager = (ActivityManager) getApplicationContext().getSystemService(Context.ACTIVITY_SERVICE);
        String packageName = getApplicationContext().getPackageName();
        List<ActivityManager.RunningAppProcessInfo> appProcesses = activityManager.getRunningAppProcesses();
        if (appProcesses == null) {
            return false;
        }
        for (ActivityManager.RunningAppProcessInfo info : appProcesses) {
            if (info.processName.equals(packageName) && info.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND) {
                return true;
            }
        }
        return false;
    }
}
