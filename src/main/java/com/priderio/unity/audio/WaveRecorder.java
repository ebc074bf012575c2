/*
 * Statics hold one open file and its data size under the class lock. open writes a zero-size
 * header as a placeholder; write appends little-endian samples and counts their bytes; close seeks
 * back and rewrites the header with the real size.
 */
package com.priderio.unity.audio;

import android.util.Log;

import com.lormenia.utils.LogWatcher;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Records the samples that WaveParser hands on as a WAV file (mono, 16-bit PCM, 44100 Hz, as
 * AudioRecodePlugin records) in the log file's folder. The first write opens a new file, close
 * completes the sizes in its header, and a write after close starts a new recording.
 */
public class WaveRecorder {

	private static final String TAG = "WaveRecorder";
	private static final int HEADER_SIZE = 44;

	private static RandomAccessFile file;
	private static long dataSize;

	public static synchronized void write(int len, short[] samples) {
		// Clipped to the array, so a null array or a len of 0 returns before any file is opened.
		len = Math.min(len, samples == null ? 0 : samples.length);
		if (len <= 0 || (file == null && !open())) {
			return;
		}
		// bitsPerSample serves as bytes per sample here, as in header, so 100 samples take 200
		// bytes when it is 2.
		ByteBuffer bytes = ByteBuffer.allocate(len * AudioRecodePlugin.bitsPerSample)
				.order(ByteOrder.LITTLE_ENDIAN);
		bytes.asShortBuffer().put(samples, 0, len);
		try {
			file.write(bytes.array());
			dataSize += bytes.capacity();
		} catch (IOException e) {
			Log.e(TAG, "write failed", e);
			// A failed write ends the recording with a header for the bytes written so far; the
			// next write opens a new file.
			close();
		}
	}

	public static synchronized void close() {
		if (file == null) {
			return;
		}
		try (RandomAccessFile f = file) {
			f.seek(0);
			f.write(header(dataSize));
		} catch (IOException e) {
			Log.e(TAG, "close failed", e);
		}
		file = null;
	}

	private static boolean open() {
		String dir = LogWatcher.getLogDir();
		if (dir == null) {
			Log.w(TAG, "no log folder yet, samples not recorded");
			return false;
		}
		new File(dir).mkdirs();
		String name = "wave_" + new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(new Date());
		File f = new File(dir, name + ".wav");
		// Numbered suffixes keep recordings from the same second apart.
		for (int i = 1; f.exists(); i++) {
			f = new File(dir, name + "_" + i + ".wav");
		}
		dataSize = 0;
		try {
			file = new RandomAccessFile(f, "rw");
			file.write(header(0));
			Log.i(TAG, "recording to " + f);
			return true;
		} catch (IOException e) {
			Log.e(TAG, "cannot record to " + f, e);
			// If the constructor failed, file is null and close returns; if the header write
			// failed, close frees the handle.
			close();
			return false;
		}
	}

	private static byte[] header(long dataSize) {
		int rate = AudioRecodePlugin.sampleFrequency;
		int blockAlign = AudioRecodePlugin.bitsPerSample; // bytes per sample, one channel
		ByteBuffer b = ByteBuffer.allocate(HEADER_SIZE).order(ByteOrder.LITTLE_ENDIAN);
		// RIFF size counts everything after its first 8 bytes: 36 + dataSize, so 200 data bytes
		// give 236.
		b.put("RIFF".getBytes(StandardCharsets.US_ASCII)).putInt((int) (HEADER_SIZE - 8 + dataSize))
				.put("WAVEfmt ".getBytes(StandardCharsets.US_ASCII)).putInt(16)
				.putShort((short) 1).putShort((short) 1) // PCM, mono
				.putInt(rate).putInt(rate * blockAlign).putShort((short) blockAlign)
				.putShort((short) (8 * blockAlign))
				.put("data".getBytes(StandardCharsets.US_ASCII)).putInt((int) dataSize);
		return b.array();
	}
}
