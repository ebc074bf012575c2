/*
 * Stand-in for the native signal parser library "qiba" behind com.misavo.parser.WaveParser.
 * The real library and its signal format are unknown. This one counts pulses in the 16-bit
 * samples at 44100 Hz (a pulse: the signal rises above PULSE_HIGH after having fallen below
 * PULSE_LOW). On EVENT_UPDATEDATA it reports the cadence in pulses per minute from the spacing of
 * the pulses, whenever the last update was: 60 s of samples over the larger of two spans, the
 * samples between the last two pulses and the samples since the last pulse, so that a rider who
 * slows down or stops is seen at once. It is 0 before the second pulse after a plug-in or a reset,
 * and 0 once no pulse has come for NO_PULSE samples (3 s).
 */
#include <jni.h>
#include <pthread.h>
#include <stdio.h>

#define EVENT_UPDATEDATA 1
#define EVENT_HEADSETPLUG 2
#define SAMPLE_RATE 44100
#define PULSE_HIGH 8192
#define PULSE_LOW 2048
#define NO_PULSE (SAMPLE_RATE * 3)

/* The recorder's thread and the main thread both call in. */
static pthread_mutex_t lock = PTHREAD_MUTEX_INITIALIZER;
static int headset_in;      /* from EVENT_HEADSETPLUG: 1 in, 0 out */
static int armed;           /* the signal has fallen below PULSE_LOW since the last pulse */
static int pulses;          /* pulses since the last plug event or reset, counted up to 2 */
static long interval;       /* samples between the last two pulses */
static long since;          /* samples since the last pulse */
static long samples;        /* samples since the last update */

/* Forgets the pulses; the caller holds the lock. */
static void clear(void) {
    armed = 0;
    pulses = 0;
    interval = 0;
    since = 0;
    samples = 0;
}

JNIEXPORT void JNICALL Java_com_misavo_parser_WaveParser_handleDataC(
        JNIEnv *env, jclass cls, jint len, jshortArray data) {
    jsize n = data == NULL ? 0 : (*env)->GetArrayLength(env, data);
    if (len > n) len = n;
    if (len <= 0) return;
    jshort *s = (*env)->GetShortArrayElements(env, data, NULL);
    if (s == NULL) return;
    pthread_mutex_lock(&lock);
    for (jint i = 0; i < len; i++) {
        since++;
        if (s[i] < PULSE_LOW) {
            armed = 1;
        } else if (armed && s[i] > PULSE_HIGH) {
            armed = 0;
            interval = since;
            since = 0;
            if (pulses < 2) pulses++;
        }
    }
    samples += len;
    pthread_mutex_unlock(&lock);
    (*env)->ReleaseShortArrayElements(env, data, s, JNI_ABORT);
}

JNIEXPORT jint JNICALL Java_com_misavo_parser_WaveParser_notifyEvent(
        JNIEnv *env, jclass cls, jint event, jint data) {
    if (event == EVENT_HEADSETPLUG) {
        pthread_mutex_lock(&lock);
        headset_in = data == 1;
        clear();
        pthread_mutex_unlock(&lock);
        return data == 1;
    }
    if (event != EVENT_UPDATEDATA) return 0;

    pthread_mutex_lock(&lock);
    int report = headset_in && samples > 0;
    long span = since > interval ? since : interval;
    jint cadence = report && pulses == 2 && since < NO_PULSE ? (jint) (SAMPLE_RATE * 60L / span) : 0;
    samples = 0;
    pthread_mutex_unlock(&lock);

    /* Unity hears only of windows that had samples; the overlay polls every 100 ms regardless. */
    if (report) {
        char text[16];
        snprintf(text, sizeof text, "%d", (int) cadence);
        jclass player = (*env)->FindClass(env, "com/unity3d/player/UnityPlayer");
        if (player == NULL) return cadence; /* the pending exception reaches the caller */
        jmethodID send = (*env)->GetStaticMethodID(env, player, "UnitySendMessage",
                "(Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;)V");
        if (send != NULL) {
            (*env)->CallStaticVoidMethod(env, player, send, (*env)->NewStringUTF(env, "MMIScene"),
                    (*env)->NewStringUTF(env, "OnWaveData"), (*env)->NewStringUTF(env, text));
        }
        (*env)->DeleteLocalRef(env, player);
    }
    return cadence;
}

JNIEXPORT void JNICALL Java_com_misavo_parser_WaveParser_resetDataC(JNIEnv *env, jclass cls) {
    pthread_mutex_lock(&lock);
    clear();
    pthread_mutex_unlock(&lock);
}
