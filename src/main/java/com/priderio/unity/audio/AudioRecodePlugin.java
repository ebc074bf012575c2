/*
 * Records 44100 Hz mono 16-bit PCM from the microphone and feeds each buffer to WaveParser while a
 * wired headset is plugged in. Initialize creates the AudioRecord and registers a headset-plug
 * receiver. startAudioIO starts a low-priority reader thread, and DeInitialize stops the thread
 * and releases everything. The receiver and the reader share the readable, isHeadSetPlugin and
 * stoped flags. An unplug clears readable and stops the recorder. A plug-in, after 100 ms,
 * restarts recording, zeroes readSamples and sets readable. WaveParser gets a plug or unplug event
 * for each change and a reset whenever reading pauses.
 */
package com.priderio.unity.audio;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.util.Log;

import com.lormenia.utils.PluginUtils;
import com.priderio.unity.QibaMainActivity;
import com.misavo.parser.WaveParser;
import com.unity3d.player.UnityPlayer;

public class AudioRecodePlugin 
{
	private static final String TAG = "AudioRecodePlugin";
	private boolean isInitialized = false;
	
	public static final int bitsPerSample = 2;
	/**
	 * Samples given to the parser since the last plug-in reset it to 0.
	 */
	private long readSamples;
	
	public static final int sampleFrequency = 44100;
	
	private AudioRecord audioRecord;
	
	private short[] recBuffer;
	
	private Thread inputThread;
	
	private volatile boolean stoped = false;
	
	private AudioManager audioManager;
	
	private boolean isHeadSetPlugin;
	
	/**
	 * True from a plug-in, after its 100 ms delay, until the next unplug.
	 */
	private volatile boolean readable;
	
	BroadcastReceiver headSetPlugReceiver;
	
	public void Initialize()
	{
		// getMinBufferSize returns bytes or a negative error code. Any value under 1000, errors
		// included, becomes 4096. The same number then sizes a short array, so the array holds
		// twice the bytes passed to AudioRecord.
		int recBufferSize = AudioRecord.getMinBufferSize(sampleFrequency, AudioFormat.CHANNEL_CONFIGURATION_MONO, AudioFormat.ENCODING_PCM_16BIT);
		
		Log.i(TAG, "=======recBufferSize:" + recBufferSize);
		if (recBufferSize < 1000) {
			recBufferSize = 4096;
		}
		
		audioRecord = new AudioRecord(MediaRecorder.AudioSource.MIC, sampleFrequency, 
				AudioFormat.CHANNEL_CONFIGURATION_MONO, AudioFormat.ENCODING_PCM_16BIT,
				recBufferSize);
		
		// Returning here leaves isInitialized false, so startAudioIO does nothing and no receiver
		// is registered.
		if(audioRecord.getState() != AudioRecord.STATE_INITIALIZED) {
			Log.i(TAG, "========Create audio record failed");
			return;
		}
		recBuffer = new short[recBufferSize];
		
		isInitialized = true;
		isHeadSetPlugin = false;
		readable = false;
		audioManager = (AudioManager)UnityPlayer.currentActivity.getSystemService(Context.AUDIO_SERVICE);
		// Recording is not started here; a plug-in broadcast starts it. ACTION_HEADSET_PLUG is
		// sticky, so if a headset is already connected, the receiver fires right after
		// registration.
		registerPlugListener();
	}
	
	public void DeInitialize()
	{
		unregisterPlugListener();
		// Makes the input thread leave its loop after its current read or 100 ms sleep. Stopping
		// the recorder ends a read in progress; the recorder is released once the thread is gone.
		stoped = true;

		if(audioRecord != null){
			try {
				if (audioRecord.getRecordingState() == AudioRecord.RECORDSTATE_RECORDING) {
					audioRecord.stop();
				}
				if (inputThread != null) {
					// join waits for the loop to see stoped; it must come before release so the
					// thread never reads a released recorder.
					inputThread.join();
				}
				audioRecord.release();
			} catch (Exception e) {
				e.printStackTrace();
			}
			audioRecord = null;
		}
		
		WaveRecorder.close();
	}
		
	public void startAudioIO()
	{
		// Without a successful Initialize there is no recorder or buffer to read.
		if(!isInitialized) return;
		stoped = false;
		
		if(audioRecord != null) {
			try {
				inputThread = new Thread(_inputProcessor);
				inputThread.start();				
			} catch (Exception e) {
				Log.i(TAG, "=======startAudioIO failed:");
				e.printStackTrace();
			}
		}
	}
	
	Runnable _inputProcessor = new Runnable() {
			@Override
            public void run()
            {
				
				Thread.currentThread().setPriority(Thread.MIN_PRIORITY);
				// Read samples while a headset is plugged in; otherwise poll every 100 ms
				while(!stoped)
				{
					// Reads only when the broadcast-driven flag and AudioManager both report a
					// wired headset.
					if(readable && audioManager.isWiredHeadsetOn()){
						// Remembers that reading was active, so that the parser is reset once when
						// reading stops.
						if(!isHeadSetPlugin) {
							isHeadSetPlugin = true;
						}
						if (recBuffer != null) {
							int readCount = audioRecord.read(recBuffer, 0, recBuffer.length);
							// A negative count is an error code, not samples.
							if (readCount > 0) {
								readSamples += readCount;
								// The whole buffer is passed, but only its first readCount entries
								// are new samples.
								WaveParser.handleData(readCount, recBuffer);
							}
						}
					}
					else {
						if (isHeadSetPlugin) {
							isHeadSetPlugin = false;
							WaveParser.resetData();
						}
						try {
							// Polls every 100 ms while no headset is connected.
							Thread.sleep(100);
						} catch (Exception e) {
							e.printStackTrace();
						} 
					}
				}
				
            }
	};
	
	public long getReadSamples() {
		return readSamples;
	}
	
	public void Log(String msg)
	{
		android.util.Log.i("audio", msg);
	}
	
	
	private void registerPlugListener() {
		try {
			Log.i(TAG, "============= registerPlugListener --------");
			headSetPlugReceiver = new HeadSetPlugListenner();
			IntentFilter intentFilter = new IntentFilter();
			intentFilter.addAction(Intent.ACTION_HEADSET_PLUG);
			UnityPlayer.currentActivity.registerReceiver(headSetPlugReceiver, intentFilter);
		} catch (Exception e) {
			e.printStackTrace();
		}
		
	}
	
	private void unregisterPlugListener() {
		try {
			Log.i(TAG, "============= unregisterPlugListener --------");
			// An exception, for example because Initialize returned before registering, is printed
			// and ignored.
			UnityPlayer.currentActivity.unregisterReceiver(headSetPlugReceiver);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	class HeadSetPlugListenner extends BroadcastReceiver{

		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent.getAction().equals(Intent.ACTION_HEADSET_PLUG)) {
				if (intent.hasExtra("state")) {
					try {
						// state 0 means unplugged and 1 plugged; the default 2 matches neither
						// branch, so that intent is ignored.
						if(intent.getIntExtra("state", 2) == 0){
							readable = false;
							if (audioRecord != null && audioRecord.getRecordingState() == AudioRecord.RECORDSTATE_RECORDING) {
								// Stopping ends a read in progress on the input thread.
								audioRecord.stop();
							}
							Log.i(TAG, "============ OUT --------" + isHeadSetPlugin + ", "+ intent.getAction());
							if(audioManager != null)
								Log.i(TAG, "===isWiredHeadsetOn=" + audioManager.isWiredHeadsetOn());
							// Reports the unplug to the parser as EVENT_HEADSETPLUG with
							// HEADSET_STATE_OUT. Plug-in sends HEADSET_STATE_IN.
							WaveParser.notifyEvent(WaveParser.EVENT_HEADSETPLUG, WaveParser.HEADSET_STATE_OUT);
						}else if(intent.getIntExtra("state", 2) == 1){
							// Deferred by 100 ms on the PluginUtils handler. The state checks keep
							// repeated plug broadcasts from calling startRecording on a recorder
							// that is already recording.
							PluginUtils.getHandler().postDelayed(new Runnable() {
								@Override
								public void run() {
										
									if (audioRecord != null && audioRecord.getRecordingState() == AudioRecord.RECORDSTATE_STOPPED
												&&  audioRecord.getState() == AudioRecord.STATE_INITIALIZED) {
										audioRecord.startRecording();
									}
									
									readable = true;
									readSamples = 0;
									Log.i(TAG, "============= IN --------" + isHeadSetPlugin + ", "+ intent.getAction());
									if(audioManager != null)
										Log.i(TAG, "===isWiredHeadsetOn=" + audioManager.isWiredHeadsetOn());
									WaveParser.notifyEvent(WaveParser.EVENT_HEADSETPLUG, WaveParser.HEADSET_STATE_IN);
								}
							},100);							
						}
					} catch (Exception e) {
						// This catch covers only code run directly in onReceive. The delayed
						// runnable runs later, outside this try. Either way, the failure shows the
						// permission error dialog.
						Log.i(TAG, "=======startAudioIO || stop failed failed:");
						e.printStackTrace();
						QibaMainActivity.onPermissionDenied();
					}
				}
			}
		}
		
	}
}
