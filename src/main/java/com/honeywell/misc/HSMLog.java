/*
 * Sends the library's logging to android.util.Log; only d(tag, msg) uses a tag other than HSMLog.
 */
package com.honeywell.misc;

import android.util.Log;

/**
 * Logging helper used by every class of the library; all output goes to android.util.Log under
 * one tag.
 */
public class HSMLog
{
	private static final String TAG = "HSMLog";

	/**
	 * All methods are static, and the private constructor stops instances.
	 */
	private HSMLog() {}

	/**
	 * Logs the calling class and method at verbose level.
	 */
	public static void trace()
	{
		// [0] is getStackTrace itself, [1] is this method and [2] its caller.
		StackTraceElement[] stack = Thread.currentThread().getStackTrace();
		if (stack.length > 2)
			Log.v(TAG, stack[2].getClassName() + "." + stack[2].getMethodName());
	}

	public static void e(Exception e)
	{
		// String.valueOf turns a null message into the text null, and the exception's stack trace
		// is logged with it.
		Log.e(TAG, String.valueOf(e.getMessage()), e);
	}

	public static void e(String msg)
	{
		Log.e(TAG, msg);
	}

	public static void d(String msg)
	{
		Log.d(TAG, msg);
	}

	public static void d(String tag, String msg)
	{
		Log.d(tag, msg);
	}
}
