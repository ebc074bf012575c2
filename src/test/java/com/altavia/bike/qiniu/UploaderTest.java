/*
 * Tests BKMainActivity.uploadFile end to end through the Qiniu SDK against a local UploadServer.
 * The outcome reaches Unity as a log line under UnityPlayer.TAG that starts with RESULT. Tokens
 * are accessKey:signature:policy. A correct HMAC-SHA1 of the Base64url policy stores the file and
 * reports its URL; a wrong signature reports the fallback URL and stores nothing. Each test gets a
 * fresh server, a fresh store folder and seeded random contents, so a byte-for-byte comparison
 * proves the exact file arrived.
 */
package com.altavia.bike.qiniu;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.altavia.bike.BKMainActivity;
import com.unity3d.player.UnityPlayer;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.nio.file.Files;
import java.util.Base64;
import java.util.Random;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import qiniu.UploadServer;

/** Uploads through the real Qiniu SDK to the stand-in server, which stubs/hosts puts on this machine. */
@RunWith(RobolectricTestRunner.class)
public class UploaderTest {
    /**
     * Prefix of the Unity message that carries the upload result.
     */
    private static final String RESULT = "MMIScene.OnUploadResult(";

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private UploadServer server;
    private File photo;
    private final byte[] bytes = new byte[40000];

    @Before
    public void setUp() throws Exception {
        // The store folder lives under tmp, so each test starts with an empty store and JUnit
        // deletes it afterwards.
        server = UploadServer.start(80, tmp.newFolder("store"));
        // The fixed seed fills the 40000 bytes identically on every run.
        new Random(7).nextBytes(bytes);
        photo = tmp.newFile("icon.png");
        Files.write(photo.toPath(), bytes);
    }

    @After
    public void tearDown() {
        // Stopped after each test so the next setUp can start a server on the same port.
        server.stop();
    }

    @Test
    public void wellFormedTokenStoresTheFileAndSendsItsUrl() throws Exception {
        assertUploaded(photo, bytes, "avatar/u42.png");
    }

    @Test
    public void fileOverFourMiBGoesUpInChunks() throws Exception {
        // (4 << 20) + (600 << 10) = 4194304 + 614400 = 4808704 bytes, 600 KiB past 4 MiB, so the
        // upload takes more than one chunk.
        byte[] video = new byte[(4 << 20) + (600 << 10)];
        new Random(8).nextBytes(video);
        File file = tmp.newFile("video.mp4");
        Files.write(file.toPath(), video);
        assertUploaded(file, video, "u7/video.mp4");
    }

    @Test
    public void refusedUploadSendsTheFallbackUrl() throws Exception {
        // The signature part is not a valid MAC of the policy, so the upload must be refused.
        BKMainActivity.uploadFile(photo.getPath(), "avatar/u43.png", "testAccessKey:forged:" + policy());

        assertEquals(RESULT + "http://uploads.example/user_icon2.png)", awaitResult());
        // server.get gives null for a key that was never stored.
        assertNull(server.get("avatar/u43.png"));
    }

    /** Uploads the file with a well-formed token: the stand-in holds its bytes and Unity gets its URL. */
    private void assertUploaded(File file, byte[] data, String key) throws Exception {
        String policy = policy();
        // The token is the access key, the signature of the encoded policy and the policy itself,
        // joined by colons.
        BKMainActivity.uploadFile(file.getPath(), key, "testAccessKey:" + sign(policy) + ":" + policy);

        assertEquals(RESULT + "http://uploads.example/" + key + ")", awaitResult());
        assertArrayEquals(data, server.get(key));
    }

    private static String policy() {
        // The deadline is one hour after now, in epoch seconds.
        long deadline = System.currentTimeMillis() / 1000 + 3600;
        String json = "{\"scope\":\"avatars\",\"deadline\":" + deadline + "}";
        return Base64.getUrlEncoder().encodeToString(json.getBytes(UTF_8));
    }

    /**
     * The MAC covers the Base64url policy string, not the raw JSON, and is keyed with the test
     * secret that the server checks against.
     */
    private static String sign(String encodedPolicy) throws Exception {
        Mac mac = Mac.getInstance("HmacSHA1");
        mac.init(new SecretKeySpec("testSecretKey".getBytes(UTF_8), "HmacSHA1"));
        return Base64.getUrlEncoder().encodeToString(mac.doFinal(encodedPolicy.getBytes(UTF_8)));
    }

    /** The SDK posts its completion to the main looper: idle it until Unity has the result. */
    private static String awaitResult() throws InterruptedException {
        // 300 rounds of idling plus a 50 ms sleep give about 15 s. Returning a marker string
        // instead of throwing makes the caller's assertEquals show it as the actual value.
        for (int i = 0; i < 300; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(UnityPlayer.TAG)) {
                if (item.msg.startsWith(RESULT)) return item.msg;
            }
            Thread.sleep(50);
        }
        return "no result in 15 s";
    }
}
