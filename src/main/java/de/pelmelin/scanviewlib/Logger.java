/*
 * Thin static front for android.util.Log, where every d, e and i call is dropped when DO_LOG is
 * false. updateLoggerType loads the DO_INFO and DO_ERROR flags from the "active_logging_type"
 * string set in default shared preferences, though the logging methods here check only DO_LOG.
 * Saving text goes to LogSender, and getFilePath builds the crash log path under external storage.
 */
package de.pelmelin.scanviewlib;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.util.Log;

import de.pelmelin.acralog.LogSender;

import java.io.File;
import java.util.Set;

public class Logger {

	public static Boolean DO_LOG = true;
	public static Boolean DO_INFO = false;
	public static Boolean DO_ERROR = false;

	public static final String LOG_FILE_NAME = "crashlogs.txt";
	public static final File LOG_FILE_DIR = new File(Environment.getExternalStorageDirectory() + "/.scanview");

	public static void d(String tag, String s) {
		if (DO_LOG)
			Log.d(tag, s);
	}

	/**
	 * A null object is logged as an empty message; otherwise its toString() becomes the message
	 * under tag s.
	 */
	public static void e(String s, Object o) {
		if (DO_LOG) {
			if (o != null)
				Log.e(s, o.toString());
			else
				Log.e(s, "");
		}
	}

	public static void e(String tag, String s, Throwable e) {
		if (DO_LOG)
			Log.e(tag, s, e);
	}

	public static void i(String tag, String s) {
		if (DO_LOG)
			Log.i(tag, s);
	}

	/**
	 * Delegates to LogSender; writeHeader is passed through unchanged.
	 */
	public static void saveLog(String text, boolean writeHeader) {
		LogSender.createOrUpdateLogFile(text, writeHeader);
	}

	/**
	 * Both flags are cleared first, so a missing preference leaves them false; entries must equal
	 * "INFO" or "ERROR" exactly, and any other entry is ignored.
	 */
	public static void updateLoggerType(Context context) {
		SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
		Set<String> activeLoggingTyp = sharedPreferences.getStringSet("active_logging_type", null);

		DO_INFO = false;
		DO_ERROR = false;

		if (activeLoggingTyp == null) {
			return;
		}

		for (String typ : activeLoggingTyp) {
			if (typ.equals("INFO")) {
				DO_INFO = true;
			}
			if (typ.equals("ERROR")) {
				DO_ERROR = true;
			}
		}
	}

	/**
	 * Creates the hidden directory if it is absent, then returns the log file's path; the file
	 * itself is not created here.
	 */
	public static File getFilePath() {
		File dir = LOG_FILE_DIR;
		if (!dir.exists()) {
			dir.mkdirs();
		}
		return new File(dir, LOG_FILE_NAME);
	}

}
