/*
 * Each play call clears the shown texts, starts the video, fetches the script through a Volley
 * queue and starts a tick every TICK_MS on the main thread. Both the tick and the script's arrival
 * call showEntryAt with the video position, which finds the current SECTION entry and updates the
 * texts. shownEntry keeps the section and notice texts from being rewritten on each tick, while
 * the chart text is re-checked every time. Completion stops the tick and shows the thank text;
 * onDestroy cancels the request, stops the queue and playback, and clears _instance only if it
 * still points here.
 */
package com.altavia.bike.video;

import android.app.Activity;
import android.content.Intent;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.widget.TextView;
import android.widget.VideoView;

import com.altavia.bike.two.R;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.Volley;

import java.util.List;

/**
 * Plays a course video (extra "play_url") with its script (extra "file_id", the script's URL).
 * While the video plays it shows the script entry at the current position: entries follow one
 * another and each SECTION lasts its duration in seconds. BKMainActivity starts it from Play,
 * finishes it from StopVideo and forwards the ride data through _instance.
 */
public class BKPlayerActivity extends Activity {

    private static final String TAG = "BKPlayerActivity";
    private static final int TICK_MS = 500;

    /** The running player, or null when none runs. */
    public static BKPlayerActivity _instance;

    /**
     * Bound to the main looper, so tick runs on the UI thread and can set views directly.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            showEntryAt(videoView.getCurrentPosition());
            // Reschedules itself; the chain ends only through removeCallbacks in play, on
            // completion or in onDestroy.
            handler.postDelayed(this, TICK_MS);
        }
    };

    private VideoView videoView;
    private TextView sectionText;
    private TextView chartText;
    private TextView noticeText;
    private TextView messageText;
    private TextView speedText;
    private TextView distanceText;
    private TextView paceText;
    private TextView deviceText;

    private RequestQueue queue;
    private ScriptFileRequest scriptRequest;
    private List<ScriptLineInfo> script;
    /**
     * Compared by identity so the section and notice texts are set only when the entry changes.
     */
    private ScriptLineInfo shownEntry;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.bk_player);
        videoView = findViewById(R.id.player_video);
        sectionText = findViewById(R.id.player_section);
        chartText = findViewById(R.id.player_chart);
        noticeText = findViewById(R.id.player_notice);
        messageText = findViewById(R.id.player_message);
        speedText = findViewById(R.id.player_speed);
        distanceText = findViewById(R.id.player_distance);
        paceText = findViewById(R.id.player_pace);
        deviceText = findViewById(R.id.player_device);
        queue = Volley.newRequestQueue(this);
        _instance = this;
        play(getIntent());
    }

    /** Play while this player runs (REORDER_TO_FRONT): the new extras replace the current course. */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        play(intent);
    }

    private void play(Intent intent) {
        Log.i(TAG, "play " + intent.getIntExtra("play_id", 0) + ": " + intent.getStringExtra("play_url"));
        // Dropping the old tick and script request first keeps the previous course's script from
        // being shown over the new video.
        handler.removeCallbacks(tick);
        if (scriptRequest != null) {
            scriptRequest.cancel();
        }
        script = null;
        shownEntry = null;
        sectionText.setText("");
        chartText.setText("");
        noticeText.setText("");
        messageText.setText(intent.getStringExtra("play_notice"));

        // Captured per call, and the listener is replaced on each play, so completion shows the
        // thank text of the course that was playing.
        final String thank = intent.getStringExtra("play_thank");
        videoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                handler.removeCallbacks(tick);
                messageText.setText(thank);
            }
        });
        videoView.setVideoURI(Uri.parse(intent.getStringExtra("play_url")));
        videoView.start();

        scriptRequest = new ScriptFileRequest(intent.getStringExtra("file_id"), new Response.Listener<String>() {
            @Override
            public void onResponse(String text) {
                // Showing at once avoids waiting up to TICK_MS for the first entry after the
                // script arrives.
                script = ScriptLineInfo.ParseScriptFile(text);
                showEntryAt(videoView.getCurrentPosition());
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // script then stays null, so showEntryAt shows nothing for this course.
                Log.e(TAG, "script not loaded: " + error);
            }
        });
        queue.add(scriptRequest);
        handler.postDelayed(tick, TICK_MS);
    }

    /** Shows the last SECTION entry starting at or before positionMs; entries without one last 0 s. */
    private void showEntryAt(int positionMs) {
        if (script == null) {
            return;
        }
        ScriptLineInfo entry = null;
        int entryStartMs = 0;
        int startMs = 0;
        for (ScriptLineInfo line : script) {
            if (line.section == null) {
                continue;
            }
            // Ends at the first section starting after the position. Example with sections of 10 s
            // and 20 s: at 15000 ms the second (start 10000) is chosen; at 5000 ms the loop breaks
            // there and keeps the first; past 30000 ms the last stays.
            if (startMs > positionMs) {
                break;
            }
            entry = line;
            entryStartMs = startMs;
            startMs += line.section.duration * 1000;
        }
        if (entry == null) {
            return;
        }
        // The chart shows only in the entry's first chartTime seconds: with chartTime 5 and start
        // 10000 ms it clears from 15000 ms.
        boolean chartOn = entry.chart != null && positionMs - entryStartMs < entry.chartTime * 1000;
        chartText.setText(chartOn ? entry.chart : "");
        if (entry != shownEntry) {
            shownEntry = entry;
            sectionText.setText(getString(R.string.player_section, entry.section.name, entry.section.speedLimit));
            noticeText.setText(entry.notice);
        }
    }

    public void UpdateDeviceState(int type, int state, String msg) {
        deviceText.setText(msg);
    }

    public void setSpeedData(double rpm) {
        speedText.setText(getString(R.string.player_speed, rpm));
    }

    /**
     * BKMainActivity calls this on Unity's thread, so the views are set on the UI thread. The
     * speed shown is setSpeedData's; the speed passed here is not shown.
     */
    public void setDistanceData(final double distance, final double pace, double speed) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                distanceText.setText(getString(R.string.player_distance, distance));
                paceText.setText(getString(R.string.player_pace, pace));
            }
        });
    }

    @Override
    protected void onDestroy() {
        handler.removeCallbacks(tick);
        // play in onCreate has set it by now.
        scriptRequest.cancel();
        queue.stop();
        videoView.stopPlayback();
        // A newer player may have replaced _instance already; only this player's own reference is
        // cleared.
        if (_instance == this) {
            _instance = null;
        }
        super.onDestroy();
    }
}
