/*
 * Provides a eagerly created singleton with no state, and a helper that looks up a resource id by
 * type and name in the app's own package.
 */
package com.honeywell.barcode;

import android.content.Context;

public class GlobalState
{

	private GlobalState() {}
	private static final GlobalState instance = new GlobalState();
	public static GlobalState getInstance() { return instance; }

	public static int getResId(Context context, String aResType, String aResName)
	{
		return context.getResources().getIdentifier(aResName, aResType, context.getPackageName());
	}

}
