/*
 * Java bridge to the native "qiba" library, which parses recorded audio samples and takes event
 * notifications. The static block loads the library at class initialisation, before any native
 * method can be called. handleData queues a copy of each buffer on the PluginUtils handler, where
 * WaveRecorder writes it and then the native parser receives it, so both see buffers in posting
 * order. BKFloatingViewService polls notifyEvent with EVENT_UPDATEDATA every 100 ms.
 */
package com.misavo.parser;

import com.lormenia.utils.PluginUtils;
import com.priderio.unity.audio.WaveRecorder;

public class WaveParser {

    public static final int EVENT_HEADSETPLUG = 2;
    public static final int EVENT_UPDATEDATA = 1;

    public static final int HEADSET_STATE_IN = 1;
    public static final int HEADSET_STATE_OUT = 0;

    private static final String TAG = "WaveParser";

    public static native void handleDataC(int len, short[] data);
    public static native int notifyEvent(int event, int data);
    public static native void resetDataC();
    public static native int notifyData(int data);

    static {
        System.loadLibrary("qiba");
    }

    /**
     * The samples are recorded and parsed later on the handler's thread, from a copy: the caller
     * reuses its buffer for the next read.
     */
    public static void handleData(final int len, final short[] buffer) {
        PluginUtils.getHandler().post(new HandleDataRunnable(len, buffer));
    }

    public static void resetData() {
        resetDataC();
    }

    private static class HandleDataRunnable implements Runnable {

        private short[] mBuffer;
        private int mLen;

        public HandleDataRunnable(int len, short[] buffer) {
            this.mLen = len;
            // The whole array is copied even when len covers only part of it.
            this.mBuffer = buffer.clone();
        }

        @Override
        public void run() {
            // Recording happens before parsing, each on the same copied samples.
            WaveRecorder.write(mLen, mBuffer);
            WaveParser.handleDataC(mLen, mBuffer);
        }
    }

}
