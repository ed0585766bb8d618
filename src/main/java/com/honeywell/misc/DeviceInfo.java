/*
 * Builds the semicolon-separated device description that the native side reads.
 */
package com.honeywell.misc;

import android.content.Context;
import android.os.Build;
import android.provider.Settings;

/**
 * Describes this device to the licence server.
 */
public class DeviceInfo
{
	/**
	 * One line naming the device (manufacturer, model, Android release, Android id and package
	 * name), as zero-terminated bytes for the native side.
	 */
	public static byte[] getDeviceInfo(Context context)
	{
		String androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
		String info = Build.MANUFACTURER + ";" + Build.MODEL + ";" + Build.VERSION.RELEASE + ";" + androidId + ";" + context.getPackageName();
		byte[] src = info.getBytes();
		// One byte longer than the text, so the last byte stays 0 as the terminator; a null
		// Android id appears as the text null.
		byte[] dest = new byte[src.length + 1];
		System.arraycopy(src, 0, dest, 0, src.length);
		return dest;
	}
}
