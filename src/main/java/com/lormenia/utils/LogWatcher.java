/*
 * Appends timestamped lines to a text file at the root of external storage. init runs once per
 * process: it makes sure the directory exists, stores in needLog whether logging is possible, and
 * prepares the file. Each log call formats the date and time, then write rebuilds the paths, gets
 * the file again (resetting it once it passes the size limit) and appends one line.
 */
package com.lormenia.utils;

import android.os.Environment;
import android.text.format.Time;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Calendar;

public class LogWatcher {

	public static String ROOT_PATH = "/om/";
	public static String LOG_FILENAME = "AAAlog.txt";
	public static String LOG_DIR,LOG_PATH;

	public static String appPackageName = null;
	public static Boolean needLog = true;

	private final static String POST_URL_LOG = "http://logger.example:8080/projects/logger?type=pay";
	private final static String POST_URL_CRASH = "http://logger.example:8080/projects/logger?type=crash";
	private final static String KEY_POSTTIME = "KEY_LastPostTime";
	
	public static void init(String pkgName) {
		// A non-null package name marks init as done, so later calls return at once.
		if (null != appPackageName) {
			return;
		}
		
		// needLog becomes false if the directory neither exists nor can be created, which turns
		// off both createFile and log.
		needLog = LogWatcher.mkdir(pkgName);
		LogWatcher.createFile();
		appPackageName = pkgName;
	}
	
	public static boolean mkdir(String pkgName) {
		// The paths are rebuilt on every call as the external storage root, a separator and the
		// log file name.
		LOG_DIR =  Environment.getExternalStorageDirectory().getAbsolutePath() ;
		LOG_PATH = LOG_DIR +File.separator + LOG_FILENAME;
		File dirFile = new File(LOG_DIR);

		boolean isFolderExists = false;
		if (dirFile.exists() && dirFile.isDirectory()) {
			isFolderExists = true;
		} else {
			isFolderExists = dirFile.mkdirs();
		}
		return isFolderExists;

	}

	public static String getLogDir() {
		return LOG_DIR;
	}

	private static File createFile() {
		if (!needLog) {
			return null;
		}
		File logFile = new File(LOG_PATH);
		// A failed createNewFile is only printed, and the File object is returned anyway.
		if (!logFile.exists()) {
			try {
				logFile.createNewFile();
			} catch (IOException e) {
				e.printStackTrace();
			}
		} else {
			// 删除logFile并重新创建空的logFile
			float logFileSize = logFile.length() / 1024;
			// Size is in KiB after integer division, so the file is reset only above 10240 KiB;
			// for example, 10 MiB plus 512 bytes gives 10240 and the file is kept.
			if (logFileSize > 10 * 1024) {
				logFile.delete();
				logFile = new File(LOG_PATH);
				try {
					logFile.createNewFile();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}

		return logFile;
	}

	public static void log(String tag, String msg) {
		if (!needLog) {
			return;
		}
		// The date comes from Calendar and the time from Time; hour, minute and second are not
		// zero-padded, so a time looks like 9:5:3.
		Time mTime = new Time();
		mTime.setToNow();

		SimpleDateFormat sDateFormat = new SimpleDateFormat("yyyy-MM-dd");
		String date = sDateFormat.format(Calendar.getInstance().getTime());

		String uploadLog = date + "|" + mTime.hour + ":" + mTime.minute + ":"
				+ mTime.second + "-->" + tag + ":" + msg;
		write(uploadLog);
	}

	private static void write(String logstr) {
		// createFile returns null when needLog is false, but log has already returned before this
		// point in that case.
		mkdir(appPackageName);
		File f = createFile();
		// Opens the file in append mode, and try-with-resources closes the writer even if the
		// append fails.
		try (BufferedWriter bw = new BufferedWriter(new FileWriter(f, true))) {
			bw.append(logstr);
			bw.newLine();
			bw.flush();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	public static boolean postLog() {


		return true;
	}

	private static void postLog2Server(String key, String logCtx) throws IOException {
	    
	    }	
	
}
