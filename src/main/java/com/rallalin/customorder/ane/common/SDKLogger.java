/*
 * Writes Android log lines under one fixed tag, prefixing each message with the class, method,
 * file and line of the code that called the logger. The four public level methods and the error
 * overload all go through a formatting step and then one output step. The output step reads the
 * caller's position from the current thread's stack trace. Debug lines appear only when the plist
 * setting "debugLogging" is "true".
 */
package com.rallalin.customorder.ane.common;

import android.util.Log;

import com.rallalin.customorder.ane.common.util.PlistUtil;

public class SDKLogger {
	private enum Level {
		DEBUG,
		INFO,
		WARN,
		ERROR
	}

	private static final String TAG_NAME = "JinsPaintSDK";
	private static final String LOG_FORMAT = "%s.%s(%s:%s) %s";
	/**
	 * Stack-trace index read in log(level, message, throwable) to find the caller; it relies on
	 * the fixed depth of public method, then log with params, then log.
	 */
	private static final int STACK_NUMBER = 5;

	public static void debug(String message, Object... params) {
		log(Level.DEBUG, message, params, null);
	}

	public static void info(String message, Object... params) {
		log(Level.INFO, message, params, null);
	}

	public static void warn(String message, Object... params) {
		log(Level.WARN, message, params, null);
	}

	public static void error(String message, Object... params) {
		log(Level.ERROR, message, params, null);
	}

	public static void error(String message, Throwable throwable) {
		log(Level.ERROR, message, null, throwable);
	}

	private static void log(Level level, String message, Object[] params, Throwable throwable) {
		// With no params the message is used as-is, so a message containing '%' is not run through
		// String.format; error(String, Throwable) always takes this branch.
		if (params == null || params.length == 0 ) {
			log(level, message, throwable);
		} else {
			log(level, String.format(message, params), throwable);
		}
	}

	private static void log(Level level, String message, Throwable throwable) {
		StackTraceElement[] element = Thread.currentThread().getStackTrace();
		String className = element[STACK_NUMBER].getClassName();
		String methodName = element[STACK_NUMBER].getMethodName();
		String fileName = element[STACK_NUMBER].getFileName();
		int lineNumber = element[STACK_NUMBER].getLineNumber();
		final String logMessage = String.format(LOG_FORMAT, className, methodName, fileName, lineNumber, message);
		switch(level) {
		case DEBUG:
			// Only debug output is gated by the plist flag; info, warn and error lines are always
			// written.
			if (PlistUtil.getString("debugLogging").equals("true")) {
				Log.d(TAG_NAME, logMessage, throwable);
			}
			break;
		case INFO:
			Log.i(TAG_NAME, logMessage, throwable);
			break;
		case WARN:
			Log.w(TAG_NAME, logMessage, throwable);
			break;
		case ERROR:
			Log.e(TAG_NAME, logMessage, throwable);
			break;
		}
	}
}
