/*
 * A Unity host activity with static helpers that other code calls to show a permission error
 * dialog, to launch an APK install and to report device build details. onCreate stores the
 * instance in the static mainActivity field, and every helper that touches the UI uses that field,
 * so those helpers need onCreate to have run first. UI work is posted to the PluginUtils handler.
 * HTTP posts go to a private "protocol" HandlerThread through HttpUtils.submitPostData.
 * getTerminalInfo builds its report from Build fields, a baseband system property read by
 * reflection, the kernel version parsed from /proc/version, and getInner_Ver.
 */
package com.priderio.unity;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.util.Log;

import com.lormenia.support.unity.OMMainActivityUnity3D;
import com.lormenia.utils.PluginUtils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Method;

public class QibaMainActivity extends OMMainActivityUnity3D
{
	private static final String TAG = "QibaMainActivity";
	
	protected static QibaMainActivity mainActivity;
	
	private static HandlerThread thread;
	private static Handler protocolHandler;

	@Override
	protected void onCreate(Bundle saveInstance)
	{
		// Assigned before super.onCreate, so a static helper called while the superclass sets up
		// already sees this instance.
		mainActivity = this;
	    super.onCreate(saveInstance);
	    // protocolHandler is built only after start(), because getLooper waits until the new
	    // thread has prepared its Looper.
	    thread = new HandlerThread("protocol");
        thread.start();
        protocolHandler = new Handler(thread.getLooper());
	}

	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		// Quitting the looper drops any notifyServer runnables still queued on the protocol
		// thread.
		thread.quit();
	}

	/**
	 * Returns null until the first onCreate has run.
	 */
	public static QibaMainActivity getMainActivity() {
		return mainActivity;
	}
	
	/**
	 * Builds the dialog on the PluginUtils handler thread. The title is an error prompt, and the
	 * message asks the user to check the data cable and enable recording permission. The OK
	 * listener is empty, so the button only dismisses the dialog.
	 */
	public static void onPermissionDenied(){
		PluginUtils.getHandler().post(new Runnable() 
        {
            @Override  
            public void run()
            {
            	try {
	    			AlertDialog alertDialog = new AlertDialog.Builder(mainActivity).
	    					setTitle("错误提示").
	    					setMessage("没有检测到设备数据，请确保数据线插入正确，并开启录音权限！").
	    					setPositiveButton("确定", new DialogInterface.OnClickListener() {
	    								
	    						public void onClick(DialogInterface dialog, int which) {
	    							
	    						}
	    					  }).show();
	    				// With the next line, the dialog can be closed only by its button, not by
	    				// back or a tap outside it.
	    				alertDialog.setCancelable(false);
	    				alertDialog.setCanceledOnTouchOutside(false);
	            	} catch (RuntimeException e) {
	    				// Any RuntimeException from building or showing the dialog is only
	    				// printed.
	    				e.printStackTrace();
	    			}
            }
        });
	}
	
	/**
	 * Opens this app's details page in system settings on API 23 and later, or general settings
	 * below that. NEW_TASK lets the intent start outside an activity task.
	 */
	private void getAppDetailSettingIntent(Context context){
		Intent localIntent = new Intent();
		localIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M){
			localIntent.setAction("android.settings.APPLICATION_DETAILS_SETTINGS");
			localIntent.setData(Uri.fromParts("package", getPackageName(), null));
		}else{
			localIntent.setAction("android.settings.SETTINGS");
		}
		startActivity(localIntent);
	}
	
	public static void installApk(final String path) {
		Log.i(TAG, "installApk:" + path);
		PluginUtils.getHandler().post(new Runnable() 
        {
            @Override  
            public void run()
            {
            	 Intent intent = new Intent(Intent.ACTION_VIEW);
            	 intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                 intent.setDataAndType(Uri.parse("file://" + path), "application/vnd.android.package-archive");
                 mainActivity.startActivity(intent);
                 mainActivity.finish();
            }
        });
		
	}
	
	/**
	 * Produces one semicolon-separated key=value string with no trailing semicolon, e.g.
	 * "fac=X;brand=Y;...;inner=Z". Each call also spawns a process through getLinuxCore_Ver.
	 */
	public static String getTerminalInfo(){
		StringBuilder stringBuilder = new StringBuilder();
		stringBuilder.append("fac=").append(Build.MANUFACTURER).append(";")
					 .append("brand=").append(Build.BRAND).append(";")
					 .append("product=").append(Build.PRODUCT).append(";")
					 .append("hardware=").append(Build.HARDWARE).append(";")
					 .append("board=").append(Build.BOARD).append(";")
					 .append("device=").append(Build.DEVICE).append(";")
					 .append("android=").append(Build.VERSION.SDK_INT).append(";")
					 .append("id=").append(Build.ID).append(";")
					 .append("finger=").append(Build.FINGERPRINT).append(";")
					 .append("serial=").append(Build.SERIAL).append(";")
					 .append("baseband=").append(getBaseband_Ver()).append(";")
					 .append("linux=").append(getLinuxCore_Ver()).append(";")
					 .append("inner=").append(getInner_Ver());
		return stringBuilder.toString();
	}
	
	public static String getManufacturer(){
		return Build.MANUFACTURER;
	}
	
	public static String getBrand(){
		return Build.BRAND;
	}
	
	public static String getProduct(){
		return Build.PRODUCT;
	}
	
	public static String getHardware(){
		return Build.HARDWARE;
	}
	
	public static String getBoard(){
		return Build.BOARD;
	}
	
	public static String getBaseband_Ver(){
		String version = "";  
        try {  
            // SystemProperties is a hidden API, so it is reached through reflection
            Class cl = Class.forName("android.os.SystemProperties");  
            Method m = cl.getMethod("get", new Class[]{String.class, String.class});  
            // get is static, so it is invoked with no instance; the class has no public
            // constructor. "no message" is returned when the property is unset. Any reflection
            // failure leaves the empty string.
            version = (String) m.invoke(null, new Object[]{"gsm.version.baseband", "no message"});  
        } catch (Exception e) {  
        }  
        return version;  
	}
	
	/**
	 * Joins every output line of "cat /proc/version" with no separator, then keeps the text
	 * between the first "version " and the next space. Example: "Linux version 4.9.112-perf
	 * (build@host) ..." gives "4.9.112-perf".
	 */
	public static String getLinuxCore_Ver(){
		Process process = null;  
        String kernelVersion = "";  
        String result = "";
        try {    
            process = Runtime.getRuntime().exec("cat /proc/version");    
        } catch (IOException e) {    
            e.printStackTrace();    
        }  
  
        InputStream inputStream = process.getInputStream();    
        InputStreamReader inputStreamReader = new InputStreamReader(inputStream);    
        BufferedReader bufferedReader = new BufferedReader(inputStreamReader, 8 * 1024);    
  
        String line = "";    
        try {    
            while ((line = bufferedReader.readLine()) != null) {    
                kernelVersion += line;    
            }    
            bufferedReader.close();
        } catch (IOException e) {    
            e.printStackTrace();    
        } finally {
            // Destroying in finally ends the child process however the read loop exits.
            process.destroy();
        }
  
        try {    
            if(!kernelVersion.isEmpty()){
                // If "version " is absent, indexOf gives -1 and the cut starts at offset 7. If no
                // space follows, the caught IndexOutOfBoundsException leaves result as "".
                int index = kernelVersion.indexOf("version ");
                String tmp = kernelVersion.substring(index + 8);
                index = tmp.indexOf(" ");
                result = tmp.substring(0, index);
            }
        } catch (IndexOutOfBoundsException e) {    
            e.printStackTrace();    
        }
  
        return result;    
	}
	
	public static String getInner_Ver(){
		// Returns DISPLAY when it already contains the incremental build id, since it then carries
		// more detail; otherwise returns just the incremental id.
		if (Build.DISPLAY.contains(Build.VERSION.INCREMENTAL)) {
            return Build.DISPLAY;
        } else {
            return Build.VERSION.INCREMENTAL;
        }
	}
	
	/**
	 * Queues the POST on the protocol thread so network I/O stays off the caller's thread; the
	 * response is only logged. The catch covers a failed post, for example a NullPointerException
	 * when protocolHandler has not been created yet.
	 */
	public static void notifyServer(final String url, final String content) {
		try
        {
            protocolHandler.post(new Runnable()
            {

                @Override
                public void run()
                {
                	Log.i(TAG, "notifyServer:" + url + " == " + content);
                	Log.i(TAG, "notifyServer result:" + HttpUtils.submitPostData(url, content));
                }
            });
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
	}
}
