/*
 * Robolectric tests of BKMainActivity's avatar and sharing entry points. Gallery pick and camera
 * capture must each lead to a crop into the avatar path whose OK result is reported to Unity;
 * cropAndSave checks that shared last step. SharePic must send nothing for a missing file and, for
 * a real one, a timeline request with a content Uri and a thumbnail. setUp gives every test a
 * fresh activity and FileProvider cache.
 */
package com.altavia.bike;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.MediaStore;
import android.support.v4.content.FileProvider;

import com.soundcloud.android.crop.Crop;
import com.soundcloud.android.crop.CropImageActivity;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelmsg.WXImageObject;
import com.unity3d.player.UnityPlayer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AvatarAndShareTest {

    private BKMainActivity activity;
    private ShadowActivity shadow;
    private String avatar;

    @Before
    public void setUp() throws Exception {
        // FileProvider keeps its roots across tests, while each test has its own data folder.
        Field roots = FileProvider.class.getDeclaredField("sCache");
        roots.setAccessible(true);
        ((Map<?, ?>) roots.get(null)).clear();
        activity = Robolectric.buildActivity(BKMainActivity.class).setup().get();
        shadow = shadowOf(activity);
        // Where both avatar flows must crop into, inside this test's files folder.
        avatar = new File(activity.getFilesDir(), "avatar.png").getPath();
    }

    private File picture(File file) throws Exception {
        try (FileOutputStream out = new FileOutputStream(file)) {
            // A decodable 300x200 PNG, so the code under test finds a real image at the path.
            Bitmap.createBitmap(300, 200, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }

    /** The crop started for the given picture, answered OK: Unity hears of the saved avatar. */
    private void cropAndSave(Uri picture) {
        ShadowActivity.IntentForResult crop = shadow.getNextStartedActivityForResult();
        assertEquals(Crop.REQUEST_CROP, crop.requestCode);
        assertEquals(CropImageActivity.class.getName(), crop.intent.getComponent().getClassName());
        assertEquals(picture, crop.intent.getData());
        // The crop writes to a file Uri of the avatar path, while the camera in the other test
        // gets a content Uri.
        assertEquals(Uri.fromFile(new File(avatar)), crop.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT));
        Robolectric.buildActivity(CropImageActivity.class, crop.intent).setup();
        // Drops earlier log lines, so the first Unity line read below is the one caused by this
        // result.
        ShadowLog.clear();
        shadow.receiveResult(crop.intent, Activity.RESULT_OK, null);
        assertEquals("MMIScene.OnAvatarSaved(" + avatar + ")", ShadowLog.getLogsForTag(UnityPlayer.TAG).get(0).msg);
    }

    @Test
    public void aPictureFromTheGalleryIsCroppedIntoTheAvatar() throws Exception {
        BKMainActivity.getImageFromPhoto(avatar, 128, 128);
        ShadowActivity.IntentForResult chooser = shadow.getNextStartedActivityForResult();
        assertEquals(Crop.REQUEST_PICK, chooser.requestCode);
        // The pick goes through a chooser whose wrapped intent asks for any image type.
        assertEquals("image/*", chooser.intent.<Intent>getParcelableExtra(Intent.EXTRA_INTENT).getType());

        // The statics are lost while the gallery is in front: the saved path is used.
        Field path = BKMainActivity.class.getDeclaredField("mClipedImagePath");
        path.setAccessible(true);
        path.set(null, null);
        // A file Uri, which must reach the crop unchanged as its input.
        Uri picked = Uri.fromFile(picture(new File(activity.getCacheDir(), "picked.png")));
        shadow.receiveResult(chooser.intent, Activity.RESULT_OK, new Intent().setData(picked));
        cropAndSave(picked);
    }

    @Test
    public void aPhotoFromTheCameraIsCroppedOnlyWhenTheCameraWroteIt() throws Exception {
        BKMainActivity.getImageFromCamera(avatar, 128, 128);
        ShadowActivity.IntentForResult capture = shadow.getNextStartedActivityForResult();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.intent.getAction());
        Uri output = capture.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        assertEquals("content://com.altavia.bike.two.fileProvider/cache/qiba_avatar.jpg", output.toString());

        // A cancelled capture must start no crop.
        shadow.receiveResult(capture.intent, Activity.RESULT_CANCELED, null);
        assertNull(shadow.getNextStartedActivityForResult());

        // The photo is written to the cache file behind the output Uri before the OK result
        // arrives.
        picture(new File(activity.getCacheDir(), "qiba_avatar.jpg"));
        shadow.receiveResult(capture.intent, Activity.RESULT_OK, null);
        // The crop's input is the same content Uri that was handed to the camera.
        cropAndSave(output);
    }

    @Test
    public void sharePicSendsTheImageAndItsThumbnailToTheTimeline() throws Exception {
        // weChat.sent collects each request SharePic sends.
        FakeWeChat weChat = new FakeWeChat(0x27000D00);
        BKMainActivity.SharePic(new File(activity.getCacheDir(), "missing.png").getPath(), "1");
        assertTrue(weChat.sent.isEmpty());

        File shared = picture(new File(activity.getCacheDir(), "shared.png"));
        BKMainActivity.SharePic(shared.getPath(), "1");
        SendMessageToWX.Req req = (SendMessageToWX.Req) weChat.sent.get(0);
        assertEquals(SendMessageToWX.Req.WXSceneTimeline, req.scene);
        // With "1" the image goes to the timeline as a FileProvider content Uri of the cache file,
        // not as a plain path.
        assertEquals("content://com.altavia.bike.two.fileProvider/cache/shared.png",
                ((WXImageObject) req.message.mediaObject).imagePath);
        assertTrue(req.message.thumbData.length > 0);
    }
}
