/*
 * Uploads local files to Qiniu cloud storage through one lazily created instance holding a shared
 * UploadManager. It is configured for a fixed zone, 256 KB chunks, a 512 KB single-put threshold
 * and 10 s connect / 60 s response timeouts. The three-argument uploadFile delegates to the full
 * overload. Its handler reports a URL back to Unity's MMIScene object through OnUploadResult: the
 * uploaded key appended to a base address on success, or a fixed default icon address on failure.
 * Progress is only logged, and cancellation is never requested.
 */
package com.altavia.bike.qiniu;

import android.util.Log;

import com.qiniu.android.common.FixedZone;
import com.qiniu.android.http.ResponseInfo;
import com.qiniu.android.storage.Configuration;
import com.qiniu.android.storage.UpCancellationSignal;
import com.qiniu.android.storage.UpCompletionHandler;
import com.qiniu.android.storage.UpProgressHandler;
import com.qiniu.android.storage.UploadManager;
import com.qiniu.android.storage.UploadOptions;
import com.unity3d.player.UnityPlayer;

import org.json.JSONObject;

public class Uploader {
    private static final String TAG = "Uploader";
    private static Uploader instance = null;

    private Uploader(){}
    /**
     * The instance is created on the first call and reused afterwards, so every caller shares one
     * UploadManager and configuration.
     */
    public static Uploader getInstance(){
        if(instance == null) instance = new Uploader();
        return instance;
    }

    /**
     * 256*1024 = 262144 bytes per chunk; files larger than the 512 KB threshold are sent in
     * chunks, smaller ones in a single request.
     */
    private Configuration config = new Configuration.Builder()
            .chunkSize(256*1024)
            .putThreshhold(512 * 1024)
            .connectTimeout(10)
            .responseTimeout(60)
            .zone(FixedZone.zone0)
            .build();

    /**
     * Java runs field initializers in textual order, so config must stay declared above this line
     * or the manager would be built with null.
     */
    private UploadManager uploadManager = new UploadManager(config);
    public void uploadFile(String filePath, String key, String token,
                           UpCompletionHandler handler, UploadOptions options){
        Log.e(TAG, "uploadFile:"+filePath+" => "+key);
        // The put returns at once; the handler is called later when the upload finishes or fails.
        uploadManager.put(filePath, key, token, handler, options);
    }

    public void uploadFile(String filePath, String key, String token){
        uploadFile(filePath, key, token,
                new UpCompletionHandler() {
                    @Override
                    public void complete(String key, ResponseInfo info, JSONObject res) {
                        //res包含hash、key等信息，具体字段取决于上传策略的设置
                        if(info.isOK()) {
                            Log.i("qiniu", "Upload Success:" + res.toString()+","+key);
                            // The arguments are the Unity game object, the method to call on it,
                            // and the single string passed to that method.
                            UnityPlayer.UnitySendMessage("MMIScene", "OnUploadResult", "http://uploads.example/"+key);
                        } else {
                            Log.i("qiniu", key + ",\r\n " + info + ",\r\n " + res);
                            // Unity receives a URL on failure too, so the scene gets exactly one
                            // OnUploadResult per upload either way.
                            UnityPlayer.UnitySendMessage("MMIScene", "OnUploadResult", "http://uploads.example/user_icon2.png");
                        }
                    }
                },
                new UploadOptions(null, null, false,
                        new UpProgressHandler(){
                            @Override
                            public void progress(String key, double percent){
                                Log.i("qiniu", key + ": " + percent);
                            }
                        }, new UpCancellationSignal(){
                            @Override
                            public boolean isCancelled(){
                                // Returning false means this upload is never cancelled.
                                return false;
                            }
                        }));
    }
}
