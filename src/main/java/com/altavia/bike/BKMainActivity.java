/*
 * Connects a Unity host to Android, payment, sharing and media features through public static
 * entry points, most of which act on the static mainActivity reference. Work that touches UI or
 * activities is posted to the PluginUtils handler. Results go back to Unity as UnitySendMessage
 * calls on "MMIScene". Static fields hold state that outlives single calls: the latest device
 * readings, the target path and size for a picked image, and the WeChat API handle. onCreate must
 * run before any WeChat call, and a picker or camera start must come before its onActivityResult
 * case. Pausing the activity shows a floating view service, and resuming removes it.
 */
package com.altavia.bike;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.FileProvider;
import android.support.v4.os.ConfigurationCompat;
import android.support.v4.os.LocaleListCompat;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Toast;

import com.alipay.sdk.app.PayTask;
import com.lormenia.utils.PluginUtils;
import com.lormenia.utils.PreferenceUtil;
import com.priderio.unity.QibaMainActivity;
import com.lormenia.support.unity.runtimepermissions.PermissionsManager;
import com.altavia.bike.pay.ali.AuthResult;
import com.altavia.bike.pay.ali.PayResult;
import com.altavia.bike.qiniu.Uploader;
import com.altavia.bike.video.BKPlayerActivity;
import com.altavia.bike.webview.BKWebActivity;
import com.soundcloud.android.crop.Crop;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelmsg.WXImageObject;
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage;
import com.tencent.mm.opensdk.modelpay.PayReq;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;
import com.unity3d.player.UnityPlayer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class BKMainActivity extends QibaMainActivity {

    private static final String TAG = "BKMainActivity";

    /**
     * Values for Message.what on mHandler: SDK_PAY_FLAG carries an Alipay payV2 result map, and
     * SDK_AUTH_FLAG an auth result map.
     */
    private static final int SDK_PAY_FLAG = 1;
    private static final int SDK_AUTH_FLAG = 2;

    /**
     * Request codes for startActivityForResult. onActivityResult matches on them, together with
     * the Crop library's REQUEST_PICK and REQUEST_CROP.
     */
    private static final int REQUEST_CODE_IMAGE_FROM_CAMERA = 1100;
    private static final int REQUEST_CODE_IMAGE_FROM_PHOTO = 1101;
    private static final int REQUEST_CODE_PHOTO_CLIP = 1102;
    private static final int REQUEST_CODE_FLOAT_WIDGET = 1103;
    private static final int REQUEST_CODE_LOCATION_SERVICE = 1104;
    /**
     * Target size and output path for the image being picked and cropped. They are static so a
     * later activity result can read what getImageFromCamera or getImageFromPhoto stored. Only the
     * path is also written to preferences, so photoClip can recover it when these fields are null.
     */
    private static int mClipedImageWidth;
    private static int mClipedImageHeight;
    private static String mClipedImagePath;

    /**
     * The permission results loop in onRequestPermissionsResult handles only this code;
     * requestPermission's "all" branch uses 11, so those results go to super.
     */
    private static final int REQUEST_CODE_ASK_PERMISSIONS = 111;

    /**
     * Set only through setNeedPay.
     */
    public static int needPay = 0;

    public final static String APP_IDBLE = "WX_BLE_APP_ID_PLACEHOLDER";
    public final static String APP_ID2 = "WX_APP_ID_PLACEHOLDER";
    /**
     * Created and registered in onCreate. Pay_Wx, SharePic and checkVersionValid dereference it,
     * so they need onCreate to have run first.
     */
    private static IWXAPI wx;

    /**
     * Latest device readings and state. They are public static so other classes can read them; the
     * setters below write them from any thread.
     */
    public static int deviceType = 0;
    public static boolean hasReceivedData = false;
    /**
     * Derived from currentRPM in setSpeedData, for example 60 gives 16.2.
     */
    public static double currentSpeed = 0;
    public static double currentDistance = 0;
    public static double currentRPM = 0;
    public static double currentDuration = 0;
    public static int deviceState = 0;
    public static String deviceMsg;
    /**
     * Set true in onPause and reset to false just before a runtime permission request, so the
     * permission callback can log whether the activity paused in between.
     */
    public static boolean hasPaused = false;

    /**
     * Starts a new activity from the given one, reusing the intent that launched Unity's current
     * activity. It is posted to the shared handler instead of running on the caller's thread.
     */
    public static void Go2MainActivity(final Activity actv) {
        PluginUtils.getHandler().post(new Runnable() {
            @Override
            public void run() {
                Intent intent = UnityPlayer.currentActivity.getIntent();
                actv.startActivity(intent);
            }
        });
    }

    /**
     * Delegates to the Uploader singleton; nothing here waits for or reports the upload result.
     */
    public static void uploadFile(String localPath,String fileId,String url) {
        Uploader.getInstance().uploadFile(localPath,fileId,url);
    }

    public static void setNeedPay(int pay) {
        needPay = pay;
    }

    /**
     * Opens BKPlayerActivity with the given values as extras; scriptUrl goes under the "file_id"
     * key. The launch is posted to the shared handler.
     */
    public static void Play(final int id, final String scriptUrl, final String url, final String notice, final String thank) {
        Log.i(TAG, "Play scripturl: ===== " + scriptUrl);

        PluginUtils.getHandler().post(new Runnable() {
            @Override
            public void run() {
                Intent i = new Intent(TCApplication.getApplication(), BKPlayerActivity.class);
                i.putExtra("play_id", id);
                i.putExtra("play_url", url);
                i.putExtra("file_id", scriptUrl);
                i.putExtra("play_notice", notice);
                i.putExtra("play_thank", thank);
                // While a player instance exists, REORDER_TO_FRONT brings that instance forward
                // with the new extras instead of stacking a second one.
                if (BKPlayerActivity._instance != null) {
                    i.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                }
                mainActivity.startActivity(i);
            }
        });

    }

    /**
     * Finishes the current player and clears its static reference, so later calls see no player.
     * Calling it with no player open does nothing.
     */
    public static void StopVideo(int id) {
        if (BKPlayerActivity._instance != null) {
            BKPlayerActivity._instance.finish();
            BKPlayerActivity._instance = null;
        }
    }

    /**
     * Stores the state first, then posts the player update. The runnable reads the static fields
     * when it runs, so two quick calls can both deliver the later values.
     */
    public static void setDeviceState(int type, int state, String msg) {
        Log.i(TAG, "setDeviceState:" + state);
        deviceType = type;
        deviceState = state;
        deviceMsg = msg;

        if (BKPlayerActivity._instance != null) {
            PluginUtils.getHandler().post(new Runnable() {
                @Override
                public void run() {
                    // Checked again because the player may finish between the post and the run.
                    if (BKPlayerActivity._instance != null)
                        BKPlayerActivity._instance.UpdateDeviceState(deviceType, deviceState, deviceMsg);
                }
            });
        }
    }

    /**
     * The argument is stored as currentRPM, and currentSpeed is derived from it; the player still
     * receives the raw argument.
     */
    public static void setSpeedData(final double speed) {
        currentRPM = speed;
        // For 60: 60 × 3.333333 / 60 = 3.333333, × 3.6 = 12.0, × 1.35 = 16.2. The float cast
        // narrows the intermediate before the float factors are applied.
        currentSpeed = (float) (currentRPM * 3.333333f / 60) * 3.6f * 1.35f;

        PluginUtils.getHandler().post(new Runnable() {
            @Override
            public void run() {
                if (BKPlayerActivity._instance != null) {
                    BKPlayerActivity._instance.setSpeedData(speed);
                }

                // While the floating view is shown, startService is called again. On a running
                // service this sends another start command and does not create a second instance.
                if (BKFloatingViewService.isVisible) {
                    startFloatingViewService();
                }
            }
        });

    }

    /**
     * Unlike setSpeedData, this calls the player directly on the caller's thread, without posting
     * to the handler.
     */
    public static void setDistanceData(double distance, double pace, double speed) {
        if (BKPlayerActivity._instance != null) {
            BKPlayerActivity._instance.setDistanceData(distance, pace, speed);
        }
    }

    /**
     * Only stores the totals, then re-sends the start command to a visible floating view, as
     * setSpeedData does.
     */
    public static void setTodayDistanceData(double distance, double duration, double pace) {
        currentDistance = distance;
        currentDuration = duration;


        if (BKFloatingViewService.isVisible) {
            startFloatingViewService();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.d(TAG, "===================onCreate:" + getCountry());

        // A launch that only brings an existing task forward finishes this new instance at once.
        // DPUtils init, WeChat registration and the counter reset are then skipped, and the static
        // wx handle keeps whatever value it had.
        if ((getIntent().getFlags() & Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT) != 0) {
            finish();
            return;
        }
        DPUtils.init(this);

        // Creates the API with a null app id and registers APP_ID2 with it. The same handle serves
        // both payments and sharing.
        wx = WXAPIFactory.createWXAPI(this, null);

        wx.registerApp(APP_ID2);


        // The daily totals start from zero for each full creation of the activity.
        currentDistance = 0;
        currentDuration = 0;
    }


    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // The immersive sticky flags are applied again on every focus gain, on API 19 and later.
        if (hasFocus && Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                    | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                    | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                    | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                    | View.SYSTEM_UI_FLAG_FULLSCREEN
                    | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
        }
        Log.d(TAG, "===================onWindowFocusChanged:" + hasFocus);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // the back key is swallowed
        if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
            // Consuming the back key here means super never receives it, so back never finishes
            // this activity.
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }


    /**
     * The payment result is not returned to the caller. It arrives later as an SDK_PAY_FLAG
     * message on mHandler, which reports success or failure to Unity.
     */
    public static void Pay_Ali(final String orderInfo)
    {
        Runnable payRunnable = new Runnable() {

            @Override
            public void run() {
                PayTask alipay = new PayTask(QibaMainActivity.getMainActivity());
                // payV2 blocks until the user finishes or leaves the payment flow. The second
                // argument asks the SDK to show its loading UI.
                Map<String, String> result = alipay.payV2(orderInfo, true);
                Message msg = new Message();
                msg.what = SDK_PAY_FLAG;
                msg.obj = result;
                // The result map is handed to mHandler, so handleMessage parses it and updates the
                // UI on the handler's looper, off this worker thread.
                mHandler.sendMessage(msg);
            }
        };

        // 必须异步调用
        Thread payThread = new Thread(payRunnable);
        payThread.start();
    }

	/**
	 * Copies the server-provided order fields into a PayReq and sends it through the shared wx
	 * handle. pakage becomes packageValue.
	 */
	public static void Pay_Wx(String appid,String partnerId,String prepayId,String nonceStr,String timeStamp,String pakage,
							  String sign)
	{
		Log.i(TAG,"Pay_Wx:"+prepayId);

		PayReq request = new PayReq();
		request.appId = appid;
		request.partnerId = partnerId;
		request.prepayId= prepayId;
		request.packageValue = pakage;
		request.nonceStr= nonceStr;
		request.timeStamp= timeStamp;
		request.sign= sign;
		// The boolean only says whether the SDK accepted the request for dispatch, not whether
		// payment succeeded, and it is only logged.
		boolean sendReq = wx.sendReq(request);
		Log.i(TAG,"sendReq ============:"+sendReq);

	}

	/**
	 * Opens the web activity with the URL under "play_url", the same key Play uses. It is started
	 * directly on the caller's thread.
	 */
	public static void OpenURL(String url) {
		Intent i = new Intent(QibaMainActivity.getMainActivity(), BKWebActivity.class);
		i.putExtra("play_url", url);
		QibaMainActivity.getMainActivity().startActivity(i);
	}

    /**
     * Posts a local image to the WeChat timeline and returns quietly when the file does not exist.
     * The full image is passed by path or content URI, and a 120×150 thumbnail goes inline.
     */
    public static void SharePic(String picPath,String shareID) {
        Log.i(TAG, "SharePic :" + picPath);
        
        File file = new File(picPath);
        if (!file.exists()) {
            Log.i(TAG, "SharePic FILE NOT EXITS");
            return;
        }
        
        WXImageObject imgObj = new WXImageObject();

        // A FileProvider URI is used only when the installed WeChat meets checkVersionValid and
        // the device runs Android 7.0 or later; otherwise the plain file path is passed.
        if(checkVersionValid(mainActivity) && checkAndroidNotBelowN()){
            String filePath = getFileUri(mainActivity, file);
            imgObj.setImagePath(filePath);
        }else {
            imgObj.setImagePath(picPath);
        }
        

        WXMediaMessage msg = new WXMediaMessage();
        msg.mediaObject = imgObj;

        Bitmap bmp = BitmapFactory.decodeFile (picPath);
        // The thumbnail is scaled to exactly 120×150 without keeping the aspect ratio. The decoded
        // original is recycled right away, and the thumbnail is recycled inside bmpToByteArray.
        Bitmap thumbBmp = Bitmap.createScaledBitmap(bmp, 120, 150, true);
        bmp.recycle();
        msg.thumbData = bmpToByteArray(thumbBmp, true);

        SendMessageToWX.Req req = new SendMessageToWX.Req();
        // The current time in milliseconds serves as the transaction tag for this request.
        req.transaction = String.valueOf(System.currentTimeMillis());
        req.message = msg;
        req.scene = SendMessageToWX.Req.WXSceneTimeline;
        wx.sendReq(req);
    }

    /**
     * Compares the API level reported by the installed WeChat app with a fixed threshold; the
     * context argument is not consulted.
     */
    public static boolean checkVersionValid(Context context) {
        int wxSdkVersion = wx.getWXAppSupportAPI();
        return wxSdkVersion >= 0x27000D00;
    }

    public static boolean checkAndroidNotBelowN() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.N;
    }

    /**
     * Returns null when the file is null or missing. Otherwise it returns the FileProvider content
     * URI as a string, after granting the receiving package read access to it.
     */
    public static String getFileUri(Context context, File file) {
        if (file != null && file.exists()) {
            // The authority string must match a FileProvider declared for this app, or
            // getUriForFile throws IllegalArgumentException.
            Uri uriForFile = FileProvider.getUriForFile(context, "com.altavia.bike.two.fileProvider", file);
            context.grantUriPermission("com.tencent.mm", uriForFile, Intent.FLAG_GRANT_READ_URI_PERMISSION);
            Log.i(TAG, "SharePic :" + uriForFile.toString());
            return uriForFile.toString();
        }
        return null;
    }

    //bitmap转byte数组
    private static byte[] bmpToByteArray(final Bitmap bmp, final boolean needRecycle) {
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        // PNG is lossless, so the quality value 100 is ignored. Recycling has to come after
        // compress, because a recycled bitmap cannot be compressed.
        bmp.compress(Bitmap.CompressFormat.PNG, 100, output);
        if (needRecycle) {
            bmp.recycle();
        }
        
        byte[] buffer = output.toByteArray();
        // Closing a ByteArrayOutputStream has no effect, so the catch is only there to satisfy the
        // checked exception.
        try {
            output.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return buffer;
    }

    /**
     * Saves the crop target and size, then asks a camera app to write the photo into a fixed cache
     * file. The result comes back under REQUEST_CODE_IMAGE_FROM_CAMERA.
     */
    public static void getImageFromCamera(String path,int width,int height)
    {

        mClipedImagePath = path;
        mClipedImageWidth = width;
        mClipedImageHeight = height;
        // The path is persisted so photoClip can still find it if the static field is null when
        // the result arrives.
        PreferenceUtil.getInstance (mainActivity).saveString("imagePath",mClipedImagePath);
        Log.i(TAG, "=================getImageFromCamera:" + mClipedImagePath);
        Intent intentFromCapture = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        intentFromCapture.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        File file = new File(mainActivity.getCacheDir(), "qiba_avatar.jpg");
        // Deleting the old capture matters because the camera result case checks only whether this
        // file exists. A cancelled capture then leaves no stale file to crop.
        if (file.exists()) {
            file.delete();
        }
        intentFromCapture.putExtra(MediaStore.EXTRA_OUTPUT, FileUtils.getUri(mainActivity, file));
        mainActivity.startActivityForResult(intentFromCapture, REQUEST_CODE_IMAGE_FROM_CAMERA);
    }

    /**
     * Saves the crop target and size, then opens a chooser for openable images. The selected URI
     * is cropped in onActivityResult.
     */
    public static void getImageFromPhoto(String path,int width,int height) {
        mClipedImagePath = path;
        mClipedImageWidth = width;
        mClipedImageHeight = height;
        PreferenceUtil.getInstance (mainActivity).saveString("imagePath",mClipedImagePath);
        Log.i(TAG, "=================getImageFromPhoto:" + mClipedImagePath);

        Intent intentFromGallery = new Intent(Intent.ACTION_GET_CONTENT);
        intentFromGallery.setType("image/*");
        intentFromGallery.addCategory(Intent.CATEGORY_OPENABLE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            intentFromGallery.putExtra(Intent.EXTRA_MIME_TYPES ,new String[]{"image/jpeg", "image/png"});
        }
        // Uses Crop.REQUEST_PICK, not REQUEST_CODE_IMAGE_FROM_PHOTO, so the result is handled by
        // the REQUEST_PICK case.
        mainActivity.startActivityForResult(Intent.createChooser(intentFromGallery, "Select Picture"), Crop.REQUEST_PICK);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.i(TAG, "=================onActivityResult:"+requestCode+","+resultCode);
        // Each path leads to photoClip and then to REQUEST_CROP, which reports mClipedImagePath to
        // Unity only on RESULT_OK. The camera, photo and clip cases return without calling super;
        // the crop, pick and unknown codes fall through to super.
        switch (requestCode) {
            case Crop.REQUEST_CROP:
                if (resultCode == RESULT_OK) {
                    UnityPlayer.UnitySendMessage("MMIScene", "OnAvatarSaved", mClipedImagePath);
                }
                break;

            case Crop.REQUEST_PICK: // picture chooser result
                if (resultCode == RESULT_OK) {
                    // On RESULT_OK the chooser result is assumed to carry a data intent with a
                    // URI.
                    Uri uri = data.getData();
                    photoClip(uri,mClipedImageWidth,mClipedImageHeight,true);
                }
                break;

            case REQUEST_CODE_IMAGE_FROM_CAMERA:
                // The resultCode is not checked here. A crop starts only if the fixed cache file
                // exists, which getImageFromCamera ensures only a new capture can cause.
                File file = new File(mainActivity.getCacheDir(), "qiba_avatar.jpg");
                if (file.exists()) {
                    Uri uri = FileUtils.getUri(mainActivity, file);
                    photoClip(uri,mClipedImageWidth,mClipedImageHeight,true);
                }
                return;
            case REQUEST_CODE_IMAGE_FROM_PHOTO://图库回调
                // The URI is resolved to a file path, with a MIUI-specific helper on MIUI devices,
                // and then turned back into a URI for the cropper. A null path skips cropping.
                if (data != null && data.getDataString() != null) {
                    String imgPath;
                    if (DeviceHelper.isMIUI()) {
                        imgPath = MiPictureHelper.getPath(this, data.getData());
                    } else {
                        imgPath = FileUtils.getPath(this, data.getData());
                    }
                    if (imgPath != null) {
                        Uri uri = FileUtils.getUri(this, new File(imgPath));
                        photoClip(uri,mClipedImageWidth,mClipedImageHeight,true);
                    }
                } else {
                    Log.i(TAG, "================= no file selected");
                }
                return;
            case REQUEST_CODE_PHOTO_CLIP:
                if (resultCode == RESULT_OK) {
                    UnityPlayer.UnitySendMessage("MMIScene", "OnAvatarSaved", mClipedImagePath);
                }
                return;
            default:
                break;
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onStart() {
        super.onStart();
        Log.d(TAG, "===================onStart:");
    }

    @Override
    protected void onStop() {
        super.onStop();
        Log.d(TAG, "===================onStop:");
    }

    @Override
    protected void onPause() {
        super.onPause();
        Log.d(TAG, "===================onPause:" + hasReceivedData);
        // Leaving the activity shows the floating view service, whose data comes from the static
        // readings.
        startFloatingViewService();
        hasPaused = true;
    }

    @Override
    protected void onResume() {
        super.onResume();
        Log.d(TAG, "===================onResume:");

        // The stop runs 500 ms after resume on mHandler, and only while the service reports its
        // view as visible.
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (BKFloatingViewService.isVisible) {
                    stopFloatingViewService();
                }
            }
        }, 500);
    }

    /**
     * Exceptions from startService, for example when background starts are not allowed, are logged
     * and swallowed. Callers therefore get no failure signal.
     */
    public static void startFloatingViewService() {
        Log.d(TAG, "===================startFloatingViewService:");
        try {
            mainActivity.startService(new Intent(mainActivity, BKFloatingViewService.class));
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    public static void stopFloatingViewService() {
        Log.d(TAG, "===================stopFloatingViewService:");
        try {
            mainActivity.stopService(new Intent(mainActivity, BKFloatingViewService.class));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Deletes any existing file first, so the stream always writes a fresh file. The PNG quality
     * value 90 is ignored because PNG is lossless.
     */
    private static boolean saveBitmap(Bitmap bitmap, String filePath) {
        File file = new File(filePath);
        if (file.exists()) {
            file.delete();
        }
        try {
            FileOutputStream out = new FileOutputStream(file);
            if (bitmap.compress(Bitmap.CompressFormat.PNG, 90, out)) {
                out.flush();
                out.close();
            }
            // true means only that no exception was thrown.
            return true;
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Starts a square crop of the source URI, capped at width×height, that writes to the saved
     * target path. The circle argument is not used here.
     */
    private void photoClip(Uri uri,int width,int height,boolean circle) {
        Log.i(TAG, "=================photoClip:" + uri.toString()+","+mClipedImagePath);

        // With the static path lost, the persisted one is used. If neither exists, no crop starts
        // and Unity hears nothing.
        if (mClipedImagePath == null) {
            mClipedImagePath = PreferenceUtil.getInstance (mainActivity).getString ("imagePath",null);
            if(mClipedImagePath == null)
                return;
        }

        // The crop writes straight to mClipedImagePath. Its result arrives as Crop.REQUEST_CROP and
        // is then reported to Unity.
        Crop.of(uri, Uri.fromFile(new File(mClipedImagePath)))
                .withMaxSize(width, height)
                .asSquare()
                .start(mainActivity);
    }

    public static void exit() {
        Log.i(TAG, "=================exit:");

        // Every activity found in the process is finished before the process is killed; when the
        // lookup fails (null), the process is killed all the same.
        List<Activity> activities = getActivitiesByApplication(TCApplication.getApplication());
        for (int i = 0;activities != null && i < activities.size();i++) {
            activities.get(i).finish();
        }
        android.os.Process.killProcess(android.os.Process.myPid());
        // killProcess normally ends the process before this line runs; System.exit stays as a
        // second exit path.
        System.exit(0);
    }

    /**
     * Reads the framework's private fields by reflection, Application.mLoadedApk then
     * mActivityThread then mActivities, and takes each record's activity field. Any failure, such
     * as a renamed field, returns null instead of a partial list. A non-Map value yields an empty
     * list.
     */
    private static List<Activity> getActivitiesByApplication(Application application) {
        List<Activity> list = new ArrayList<>();
        try {
            Field loadedApkField = Application.class.getDeclaredField("mLoadedApk");
            loadedApkField.setAccessible(true);
            Object loadedApk = loadedApkField.get(application);
            Field activityThreadField = loadedApk.getClass().getDeclaredField("mActivityThread");
            activityThreadField.setAccessible(true);
            Object activityThread = activityThreadField.get(loadedApk);
            Field activitiesField = activityThread.getClass().getDeclaredField("mActivities");
            activitiesField.setAccessible(true);
            Object activities = activitiesField.get(activityThread);
            if(activities instanceof Map) {
                Map activitiesMap = (Map) activities;
                Iterator<Map.Entry> iterator = activitiesMap.entrySet().iterator();

                while (iterator.hasNext()) {
                    Map.Entry entry = iterator.next();
                    Object activityClientRecord = entry.getValue();
                    Field activityField = activityClientRecord.getClass().getDeclaredField("activity");
                    activityField.setAccessible(true);
                    Activity activity = (Activity) activityField.get(activityClientRecord);
                    list.add(activity);
                }
            }
        } catch (Exception e) {
            list = null;
            e.printStackTrace();
        }

        return list;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions,
                                           @NonNull int[] grantResults) {
        Log.i(TAG, "onRequestPermissionsResult: hasPaused ===" + hasPaused);
        // Only the first denied permission is handled, and the loop stops there. When the system
        // no longer shows a rationale for it, the app settings screen opens so the user can grant
        // it by hand.
        switch (requestCode) {
            case REQUEST_CODE_ASK_PERMISSIONS:
                for(int i = 0;i<grantResults.length;i++) {
                    Log.i(TAG, "onRequestPermissionsResult:" + permissions[i]+" = "+grantResults[i]);

                    if (grantResults[i] == PackageManager.PERMISSION_DENIED) {

                        if (! ActivityCompat.shouldShowRequestPermissionRationale(this, permissions[i])) {
                            toSelfSetting(this);
                        }

                        break;
                    }
                }
                break;
            // Results for other codes, including 11 from the "all" request, go to the parent.
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
    }

    /**
     * Returns true only when the permission is granted. The overlay permission is read through
     * Settings.canDrawOverlays on API 23 and later. Coarse location also needs location services
     * on. Any exception counts as not granted.
     */
    public static boolean checkPermission(String permission) {
        boolean state = false;
        try {
            Log.i(TAG, "checkPermission === " + permission);

            if (permission.equals(Manifest.permission.SYSTEM_ALERT_WINDOW)) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    state = Settings.canDrawOverlays(mainActivity);
                } else {

                    state = ActivityCompat.checkSelfPermission(mainActivity, permission) == PackageManager.PERMISSION_GRANTED;
                }
            } else if (permission.equals(Manifest.permission.ACCESS_COARSE_LOCATION)) {

                // With location services off this returns false even when the permission itself is
                // granted.
                if (!isLocationEnabled()) {
                    return false;
                }

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
                {
                    int p = ActivityCompat.checkSelfPermission(mainActivity,permission);
                    Log.i(TAG, "checkPermission === " + permission+" :"+p);
                    state = p == PackageManager.PERMISSION_GRANTED;
                }
                else {
                    state = ActivityCompat.checkSelfPermission(mainActivity, permission) == PackageManager.PERMISSION_GRANTED;
                }


            } else {

                // The API 23 and older branches make the same check; the newer branch only adds
                // logging.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    int p = ActivityCompat.checkSelfPermission(mainActivity, permission);
                    Log.i(TAG, "checkPermission === " + permission+" :"+p);
                    state = p == PackageManager.PERMISSION_GRANTED;
                } else {

                    state = ActivityCompat.checkSelfPermission(mainActivity, permission) == PackageManager.PERMISSION_GRANTED;
                }
            }

        } catch (Exception e) {
            state = false;
            e.printStackTrace();
        }
        return state;
    }

    /**
     * Requests one permission or a fixed group. For the overlay permission it opens the system
     * overlay screen, because that permission cannot be requested at runtime. Exceptions are
     * logged and swallowed.
     */
    public static void requestPermission(String permission) {
        Log.i(TAG, "requestPermission === " + permission);

        try {
            if (permission.equals("all")) {
                requestPermissionsWrapper(PermissionsManager.getInstance().getManifestPermissions(mainActivity),11);
            } else if (permission.equals(Manifest.permission.SYSTEM_ALERT_WINDOW)) {
                enableFloatingWindow();
            }
            else if (permission.equals(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // Storage requests always ask for read as well as write.
                requestPermissionsWrapper(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE,
                        Manifest.permission.READ_EXTERNAL_STORAGE},
                        REQUEST_CODE_ASK_PERMISSIONS);
            }
            else if (permission.equals(Manifest.permission.ACCESS_COARSE_LOCATION)) {
                // Asks for coarse and fine location together. If location services are off it also
                // opens the location settings screen right after the request call.
                requestPermissionsWrapper(new String[]{Manifest.permission.ACCESS_COARSE_LOCATION,Manifest.permission.ACCESS_FINE_LOCATION},
                        REQUEST_CODE_ASK_PERMISSIONS);

                if (!isLocationEnabled())
                    openLocationSetting();
            }
            else {
                requestPermissionsWrapper(new String[]{permission}, REQUEST_CODE_ASK_PERMISSIONS);
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

    //打开系统位置设置界面
    public static void openLocationSetting() {
        try {
            Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
            mainActivity.startActivityForResult(intent, REQUEST_CODE_LOCATION_SERVICE);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Below API 23, permissions are granted at install time, so nothing is requested and no result
     * callback follows.
     */
    private static void requestPermissionsWrapper(String[] permissions, int requestCode) {
        try {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                return;
            }
            hasPaused = false;


            mainActivity.requestPermissions (permissions,requestCode);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private static void enableFloatingWindow() {
        try {
            // Uses request code 0, which matches no case in onActivityResult, so its result goes
            // to super.
            mainActivity.startActivityForResult(new Intent("android.settings.action.MANAGE_OVERLAY_PERMISSION",
                            Uri.parse("package:" + mainActivity.getPackageName())),
                    0);
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    /**
     * 前往应用自身的设置界面
     * @param curContext 当前上下文
     * 注：如果提供的上下文参数 curContext 并非 Activity 上下文，务必保证创建 Intent 时包含 Intent.FLAG_ACTIVITY_NEW_TASK 标识
     */
    public static void toSelfSetting(Context curContext) {
        try {
            Intent intent = new Intent();
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

            // API 9 and later open the application details settings for this package. Only API 8
            // or earlier uses the older settings component, and any other case sends a bare
            // intent.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
                intent.setAction("android.settings.APPLICATION_DETAILS_SETTINGS");
                intent.setData(Uri.fromParts("package", curContext.getPackageName(), null));
            } else if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.FROYO) {
                intent.setAction(Intent.ACTION_VIEW);
                intent.setClassName("com.android.settings",
                        "com.android.setting.InstalledAppDetails");
                intent.putExtra("com.android.settings.ApplicationPkgName", curContext.getPackageName());
            }

            curContext.startActivity(intent);

        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * On API 19 and later, location is enabled when LOCATION_MODE is not OFF, and a missing
     * setting counts as disabled. Older versions count any non-empty allowed-providers string as
     * enabled.
     */
    public static boolean isLocationEnabled() {
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                try {
                    int state = Settings.Secure.getInt(mainActivity.getContentResolver(), Settings.Secure.LOCATION_MODE);
                    return (state != Settings.Secure.LOCATION_MODE_OFF);
                } catch (Settings.SettingNotFoundException e) {
                    e.printStackTrace();
                    return false;
                }
            } else {
                String locationProviders = android.provider.Settings.Secure.getString(mainActivity.getContentResolver(), android.provider.Settings.Secure.LOCATION_PROVIDERS_ALLOWED);
                return (!TextUtils.isEmpty(locationProviders));
            }
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Returns the SIM country in upper case, or the system locale's country when the SIM gives
     * none, or "" when both are empty. It returns "CN" only when an exception is thrown, for
     * example from a missing telephony service.
     */
    public static String getCountry() {
        String country = "";

        try {
            TelephonyManager t = (TelephonyManager) mainActivity.getSystemService(Context.TELEPHONY_SERVICE);

            country = t.getSimCountryIso();
            if (TextUtils.isEmpty(country)) {
                country = getLocale().getCountry();
            }
            if (TextUtils.isEmpty(country)) {
                country = "";
            }

            // Locale.US keeps the case change independent of the device locale; "cn" always
            // becomes "CN".
            country = country.toUpperCase(Locale.US);

            return country;
        }
        catch (Exception e) {
            e.printStackTrace();
        }

        return "CN";
    }

    /**
     * Takes the first of the system configuration's locales. If that lookup throws, it falls back
     * to the JVM default locale.
     */
    public static Locale getLocale() {
        Locale locale;
        try {
            LocaleListCompat localeListCompat = ConfigurationCompat.getLocales(Resources.getSystem().getConfiguration());
            locale = localeListCompat.get(0);
        } catch (Exception e) {
            locale  = Locale.getDefault();
        }
        return locale;
    }

    /**
     * The no-argument Handler binds to the Looper of the thread that initialises this class. The
     * pay thread's messages and onResume's delayed runnable run there.
     */
    private static Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case SDK_PAY_FLAG: {
                    PayResult payResult = new PayResult((Map<String, String>) msg.obj);
                    /**
                     * 对于支付结果，请商户依赖服务端的异步通知结果。同步通知结果，仅作为支付结束的通知。
                     */
                    @SuppressWarnings("unused")
                    String resultInfo = payResult.getResult();// 同步返回需要验证的信息
                    // Only the status code decides the branch, and "9000" means success. Both
                    // outcomes are reported to Unity with an "Ali:" prefix and a toast.
                    String resultStatus = payResult.getResultStatus();
                    // 判断resultStatus 为9000则代表支付成功
                    if (TextUtils.equals(resultStatus, "9000")) {
                        UnityPlayer.UnitySendMessage("MMIScene", "OnPaySuccess", "Ali:" + resultStatus);
                        Toast.makeText(QibaMainActivity.getMainActivity(), "支付成功", Toast.LENGTH_SHORT).show();
                    } else {
                        UnityPlayer.UnitySendMessage("MMIScene", "OnPayFailed", "Ali:" + resultStatus);
                        Toast.makeText(QibaMainActivity.getMainActivity(), "支付失败", Toast.LENGTH_SHORT).show();
                    }
                    break;
                }
                case SDK_AUTH_FLAG: {
                    @SuppressWarnings("unchecked")
                    AuthResult authResult = new AuthResult((Map<String, String>) msg.obj, true);
                    // Auth succeeds only when the status is "9000" and the result code is "200";
                    // the auth code appears in the toast either way.
                    String resultStatus = authResult.getResultStatus();
                    // 判断resultStatus 为“9000”且result_code
                    // 为“200”则代表授权成功
                    if (TextUtils.equals(resultStatus, "9000") && TextUtils.equals(authResult.getResultCode(), "200")) {
                        Toast.makeText(QibaMainActivity.getMainActivity(),
                                "授权成功\n" + String.format("authCode:%s", authResult.getAuthCode()), Toast.LENGTH_SHORT)
                                .show();
                        
                    } else {
                        // 其他状态值则为授权失败
                        Toast.makeText(QibaMainActivity.getMainActivity(),
                                "授权失败" + String.format("authCode:%s", authResult.getAuthCode()), Toast.LENGTH_SHORT).show();
                        
                    }
                    break;
                }
                default:
                    break;
            }
        }
    };

}
