/*
 * Reports the version name the build wrote into BuildConfig.
 */
package com.honeywell.misc;

import com.honeywell.BuildConfig;

/** Version of this library's API. */
public class APIVersion
{
	public static String getVersion()
	{
		return BuildConfig.VERSION_NAME;
	}
}
