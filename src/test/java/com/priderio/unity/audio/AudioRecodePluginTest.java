/*
 * Feeds AudioRecodePlugin a synthetic pulse train through ShadowAudioRecord. It checks the whole
 * chain: headset plug starts recording, WaveParser reports the rate, Unity gets messages, unplug
 * stops, teardown ends the thread and releases the recorder, and a WAV file is written. The reader
 * runs on the plugin's own thread. The semaphores lock it to the test, so each read hands over
 * exactly one CHUNK and the test checks the rate between reads.
 */
package com.priderio.unity.audio;

import static android.os.Looper.getMainLooper;
import static java.util.concurrent.TimeUnit.SECONDS;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.AudioRecord;

import com.altavia.bike.BKMainActivity;
import com.lormenia.utils.LogWatcher;
import com.misavo.parser.WaveParser;
import com.unity3d.player.UnityPlayer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.time.Duration;
import java.util.concurrent.Semaphore;

@RunWith(RobolectricTestRunner.class)
public class AudioRecodePluginTest {

	/** A pulse every 29400 samples for 2 s: 90 a minute, the second at sample 50800. */
	private static final int PERIOD = 29400, TOTAL = 88200, CHUNK = 4410;

	/** The recorder asks for its next read; the test then lets it have 100 ms of samples. */
	private final Semaphore asked = new Semaphore(0), given = new Semaphore(0);
	/**
	 * volatile because the recorder thread sets it and the test thread reads it.
	 */
	private volatile AudioRecord record;
	private volatile Thread reader;
	/**
	 * Samples handed out so far; only the reader thread changes it.
	 */
	private int fed;

	@After
	public void tearDown() {
		// Extra permits free a reader still blocked in readInShortArray, so it does not wait 5 s
		// per read after the test.
		given.release(100);
		// Clears the shadow's source so it does not leak into other tests.
		ShadowAudioRecord.clearSource();
	}

	@Test
	public void recordsAndParsesTheSensorWhileTheHeadsetIsIn() throws Exception {
		final short[] train = new short[TOTAL];
		for (int i = 0; i < TOTAL; i++) {
			// Each period has 21400 low samples (-3000) and then 8000 high ones (20000), so pulses
			// start at samples 21400 and 50800.
			train[i] = (short) (i % PERIOD >= PERIOD - 8000 ? 20000 : -3000);
		}
		ShadowAudioRecord.setSourceProvider(r -> {
			record = r;
			return new ShadowAudioRecord.AudioRecordSource() {
				@Override
				public int readInShortArray(short[] buf, int offset, int size, boolean blocking) {
					// Records the reading thread so the test can check it has ended after
					// DeInitialize.
					reader = Thread.currentThread();
					asked.release();
					try {
						// Waits up to 5 s for the test's permit; on timeout it feeds anyway.
						given.tryAcquire(5, SECONDS);
					} catch (InterruptedException e) {
						Thread.currentThread().interrupt();
					}
					// n is capped by the requested size, by CHUNK and by what is left. Once all
					// 88200 samples are fed, it returns 0.
					int n = Math.min(Math.min(size, CHUNK), TOTAL - fed);
					System.arraycopy(train, fed, buf, offset, n);
					fed += n;
					return n;
				}
			};
		});
		Activity activity = Robolectric.buildActivity(BKMainActivity.class).setup().get();
		AudioManager audioManager = (AudioManager) activity.getSystemService(Context.AUDIO_SERVICE);
		// Both the headset flag and the plug broadcast with state 1 are set, and recording starts
		// from these.
		audioManager.setWiredHeadsetOn(true);

		AudioRecodePlugin plugin = new AudioRecodePlugin();
		plugin.Initialize();
		plugin.startAudioIO();
		activity.sendBroadcast(new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", 1));
		shadowOf(getMainLooper()).idleFor(Duration.ofMillis(100));
		// As BKFloatingViewService polls: an update after each 100 ms of samples.
		for (int t = 0; t <= TOTAL; t += CHUNK) {
			assertTrue("read " + t, asked.tryAcquire(5, SECONDS));
			shadowOf(getMainLooper()).idle();
			// 90 is expected only once t > 2 × 29400 − 8000 = 50800, that is, once the second
			// pulse has been fed. Earlier reads give 0.
			assertEquals("at " + t, t > 2 * PERIOD - 8000 ? 90 : 0, WaveParser.notifyEvent(WaveParser.EVENT_UPDATEDATA, 1));
			given.release();
		}
		// t takes the values 52920 through 88200 in steps of 4410: (88200 − 52920) / 4410 + 1 = 9
		// updates of 90.
		assertEquals(9, unityMessages("MMIScene.OnWaveData(90)"));

		audioManager.setWiredHeadsetOn(false);
		activity.sendBroadcast(new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", 0));
		shadowOf(getMainLooper()).idle();
		assertEquals(AudioRecord.RECORDSTATE_STOPPED, record.getRecordingState());
		// Frees the reader so it can see the stop instead of blocking on the semaphore.
		given.release(100);
		// After the stop, the rate reads 0.
		assertEquals(0, WaveParser.notifyEvent(WaveParser.EVENT_UPDATEDATA, 1));

		plugin.DeInitialize();
		assertFalse("input thread stopped", reader.isAlive());
		shadowOf(getMainLooper()).idle();
		assertEquals(AudioRecord.STATE_UNINITIALIZED, record.getState());
		// The count is still 9: no further rate messages after unplug and DeInitialize.
		assertEquals(9, unityMessages("MMIScene.OnWaveData(90)"));

		File[] waves = new File(LogWatcher.getLogDir()).listFiles((d, name) -> name.endsWith(".wav"));
		assertEquals(1, waves.length);
		ByteBuffer wav = ByteBuffer.wrap(Files.readAllBytes(waves[0].toPath())).order(ByteOrder.LITTLE_ENDIAN);
		// A 44-byte header plus 2 bytes per sample: 44 + 176400 = 176444. The RIFF size at offset
		// 4 is 36 + 176400, the sample rate is at 24 and the data size is at 40.
		assertEquals(44 + 2 * TOTAL, wav.capacity());
		assertEquals(36 + 2 * TOTAL, wav.getInt(4));
		assertEquals(44100, wav.getInt(24));
		assertEquals(2 * TOTAL, wav.getInt(40));
		short[] samples = new short[TOTAL];
		wav.position(44);
		wav.asShortBuffer().get(samples);
		// The file holds every fed sample, in order.
		assertArrayEquals(train, samples);
	}

	private static long unityMessages(String msg) {
		return ShadowLog.getLogsForTag(UnityPlayer.TAG).stream().filter(l -> l.msg.equals(msg)).count();
	}
}
