/*
 * Persists per-file upload locations and download records in two private SharedPreferences files,
 * and manages the thumbnail cache directory and temporary download paths. setDownloadData stores a
 * download record as one semicolon-joined string and getDownloadData splits it back, so the two
 * must agree on field order. clearAllPreferences empties both files plus a third file of thumbnail
 * response details.
 */
package com.welrotec.cnslibrary.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Environment;

import java.io.File;

public final class Utility {
	public static final String UPLOAD_DETAIL = "Upload_Details";
	public static final String DOWNLOAD_DETAIL = "Download_Details";
	private static final String DOWNLOAD_FILE_DATA_SEPERATOR = ";";
	private static final String THUMBNAILS_PATH = "/CloudBackUp/Cache";

	private Utility() {
	}

	public static void removeLocation(Context context, String fileId) {
		SharedPreferences settings = context.getSharedPreferences(
				UPLOAD_DETAIL, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		editor.remove(fileId);
		// commit() writes synchronously and returns whether it succeeded; that result is ignored
		// here and in the other writers.
		editor.commit();
	}

	public static String getLocation(Context context, String fileId) {
		SharedPreferences settings = context.getSharedPreferences(
				UPLOAD_DETAIL, Context.MODE_PRIVATE);
		return settings.getString(fileId, null);
	}

	public static void setLocation(Context context, String fileId,
			String location) {
		SharedPreferences preferences = context.getSharedPreferences(
				UPLOAD_DETAIL, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = preferences.edit();
		editor.putString(fileId, location);
		editor.commit();
	}

	public static void removeDownloadData(Context context, String fileId) {
		SharedPreferences settings = context.getSharedPreferences(
				DOWNLOAD_DETAIL, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		editor.remove(fileId);
		editor.commit();
	}

	public static String getThumbnailCachePath(String cloudLabel) {
		String cachePath = Environment.getExternalStorageDirectory().toString()
				+ THUMBNAILS_PATH;
		// A null or empty label yields the cache root itself, which clearThumbnailCache relies on.
		if (cloudLabel != null && cloudLabel.length() > 0)
			cachePath += File.separator + cloudLabel;
		return cachePath;
	}

	public static void setDownloadData(Context context, String fileId,
			String key, long fileLength, String filePath) {
		// Example: key "k", length 1024 and path "/a/b" are stored as "k;1024;/a/b".
		String downloadData = key + DOWNLOAD_FILE_DATA_SEPERATOR + fileLength;
		downloadData += DOWNLOAD_FILE_DATA_SEPERATOR + filePath;
		SharedPreferences preferences = context.getSharedPreferences(
				DOWNLOAD_DETAIL, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = preferences.edit();
		editor.putString(fileId, downloadData);
		editor.commit();
	}

	public static String[] getDownloadData(Context context, String fileId) {
		SharedPreferences settings = context.getSharedPreferences(
				DOWNLOAD_DETAIL, Context.MODE_PRIVATE);
		String downloadData = settings.getString(fileId, null);
		if (downloadData != null && downloadData.length() > 0)
			return downloadData.split("\\" + DOWNLOAD_FILE_DATA_SEPERATOR);
		else
			return null;
	}
	
	
	public static void clearThumbnailCache() {
		File fileDir = new File(getThumbnailCachePath(null));
		// list() returns null when the path is not a directory; the isDirectory check keeps the
		// loop from using it then.
		String items[] = fileDir.list();
		if (fileDir.isDirectory())
			for (int i = 0; i < items.length; i++) {
				File file = new File(fileDir, items[i]);
				// Only direct entries are removed; File.delete fails on a subdirectory that still
				// has contents.
				file.delete();
			}

	}
	
	public static String getTempDownloadFilePath(Context context,
			String cloudFileName) {
		//Create a temp directory
		File dir = context.getDir("CloudBackUp", Context.MODE_PRIVATE);
		File tempFileDir = new File(dir, "TempFiles");
		// mkdir's result is not checked: an existing directory is fine, and the path is returned
		// even if creation failed.
		tempFileDir.mkdir();
		File file = new File(tempFileDir, cloudFileName);
		return file.getAbsolutePath();
	}
	
	public static void clearAllPreferences(Context context) {
		Utility.clearPrefrences(context, UPLOAD_DETAIL);
		Utility.clearPrefrences(context, DOWNLOAD_DETAIL);
		Utility.clearPrefrences(context, "Thumbnail_Resp_Details");
	}
	
	private static void clearPrefrences(Context context, String preferenceName) {
		SharedPreferences settings = context.getSharedPreferences(
				preferenceName, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		editor.clear();
		editor.commit();
	}
}
