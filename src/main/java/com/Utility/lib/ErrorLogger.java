/*
 * A process-wide singleton logger in which every log overload funnels into write(). write() builds
 * one line with a millisecond timestamp and a level, sends it to logcat, and then appends it to
 * the current day's file when a path is set. The path is read once per entry, so a setLogPath call
 * from another thread takes effect from the next entry. File writes are serialized on the
 * instance, so entries from different threads never interleave within a file.
 */
package com.Utility.lib;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.Writer;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * App log. Every entry goes to logcat and, once a log path is set, is appended as a timestamped
 * line (followed by the stack trace, if any) to one file per day: logPath/yyyyMMdd.log. The
 * folder is created when missing. Logging never throws.
 */
public class ErrorLogger {

	private static final String TAG = "ErrorLogger";

	private static final ErrorLogger instance = new ErrorLogger();

	private Context context;

	/**
	 * volatile so that a path set on one thread is seen by logging threads without taking the
	 * lock.
	 */
	private volatile String logPath;

	private ErrorLogger() {
	}

	public static ErrorLogger getInstance() {
		return instance;
	}

	/** Keeps the application context. */
	public void init(Context context) {
		this.context = context;
	}

	/** Folder for the log files; null or "" stops writing to disk. */
	public void setLogPath(String path) {
		logPath = path;
	}

	/** Logs a message. */
	public void log(String message) {
		write("INFO", message, null);
	}

	/** Logs an error with its stack trace. */
	public void log(String message, Throwable error) {
		write("ERROR", message, error);
	}

	/** Logs an error with its stack trace. */
	public void logError(String message, Throwable error) {
		write("ERROR", message, error);
	}

	/** Logs an error with its stack trace. */
	public void error(String message, Throwable error) {
		write("ERROR", message, error);
	}

	/** Logs a message. */
	public void info(String message) {
		write("INFO", message, null);
	}

	/** Logs a message. */
	public void logMessage(String message) {
		write("INFO", message, null);
	}

	/** Writes one entry to logcat and to the day's file. */
	private void write(String level, String message, Throwable error) {
		try {
			Date now = new Date();
			StringBuilder line = new StringBuilder();
			// A new formatter per entry, because one SimpleDateFormat cannot be shared by threads
			// safely.
			line.append(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US).format(now));
			line.append(' ').append(level).append(' ').append(message);
			if (error != null) {
				StringWriter trace = new StringWriter();
				error.printStackTrace(new PrintWriter(trace));
				// Trimmed so the trailing newline from printStackTrace does not leave a blank line
				// before the entry's separator.
				line.append(System.getProperty("line.separator", "\n")).append(trace.toString().trim());
			}
			String text = line.toString();

			try {
				if (error != null)
					Log.e(TAG, text);
				else
					Log.i(TAG, text);
			} catch (Throwable ignored) {
				// logcat is not available (plain JVM).
			}

			// Copied once, so a concurrent setLogPath(null) cannot change the path between the
			// check and the file write.
			String path = logPath;
			if (path == null || path.length() == 0)
				return;
			synchronized (this) {
				File folder = new File(path);
				// isDirectory is checked again after mkdirs fails, since another thread or process
				// may have created the folder meanwhile; only if it is still missing is the entry
				// dropped from disk.
				if (!folder.isDirectory() && !folder.mkdirs() && !folder.isDirectory())
					return;
				File file = new File(folder,
						new SimpleDateFormat("yyyyMMdd", Locale.US).format(now) + ".log");
				// Opened in append mode as UTF-8 and closed in finally, so the handle is released
				// even when a write fails.
				Writer out = new OutputStreamWriter(new FileOutputStream(file, true), "UTF-8");
				try {
					out.write(text);
					out.write(System.getProperty("line.separator", "\n"));
				} finally {
					out.close();
				}
			}
		} catch (Throwable ignored) {
			// Logging must never break the caller.
		}
	}
}
