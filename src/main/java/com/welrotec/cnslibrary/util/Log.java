package com.welrotec.cnslibrary.util;

import android.os.Environment;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.Date;

/**
 * Utility class for enabling logs.
 */

public final class Log {

	private Log() {
	}

	private static final String LIBRARY_LOG_DIRECTORY = "/o3sis_traces";
	private static boolean traceFileLog = false;
	private static String logFileName = null;
	
	private static final boolean TRACE_DDMS_LOG=true;
	/**
	 * Prepares trace file for writing logs.
	 * This method should be called with only file name like XXXX_YYY_temp.log
	 * 
	 * 
	 * @param filename
	 */
	public static void init(String filename) {
		logFileName = filename;
		// Folder presence is checked only here. A folder created later is not picked up until init
		// runs again.
		traceFileLog = isFolderExistInSDCard(LIBRARY_LOG_DIRECTORY);
	}

	/**
	 * Writes logs in the trace file when the trace folder exists.
	 * 
	 * @param debugVal
	 *            Debug message that needs to be traced.
	 */
	public static synchronized void debug(String debugVal) {

	      // Nothing is written unless init found the trace folder, so calls made before init are
	      // dropped.
	      if (traceFileLog)
               log(debugVal, LIBRARY_LOG_DIRECTORY + File.separator + logFileName);

	}

	private static final boolean isFolderExist(File folder) {
		return folder.exists() && folder.isDirectory();
	}

	private static final boolean isFolderExistInSDCard(String folderPath) {

		try {
			File folder = new File(Environment.getExternalStorageDirectory()
					+ folderPath);
			return isFolderExist(folder);
		} catch (Exception e) {
			// Any failure while reading external storage counts as no folder, which turns file
			// tracing off.
			return false;
		}
	}
	private static final synchronized void log(String debugMessage,
			String fileName) {

		try {
			File sdCard = Environment.getExternalStorageDirectory();
			if (sdCard.canWrite()) {
				// The path is resolved under the external storage root, and the file is reopened
				// in append mode on every call.
				File bridgeLogFile = new File(sdCard, fileName);
				FileWriter bridgeLogWritter = new FileWriter(bridgeLogFile,
						true);
				BufferedWriter bridgeLogbufferedWritter = new BufferedWriter(
						bridgeLogWritter);
				//Building log string
				StringBuffer builder = new StringBuffer();
				Date date = new Date();
				// Each entry is one line: the GMT timestamp, " => ", the message, then CRLF.
				builder.append(date.toGMTString()).append(" => ");
				builder.append(debugMessage).append("\r\n");
				//Writing trace log
				bridgeLogbufferedWritter.write(builder.toString());
				//Closing file after writing
				bridgeLogbufferedWritter.close();
				bridgeLogWritter.close();
			}
		} catch (IOException e) {
			// Write failures are printed and swallowed, so logging never throws to the caller.
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
	
	}
	
}
