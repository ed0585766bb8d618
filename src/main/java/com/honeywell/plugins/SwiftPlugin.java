/*
 * Base class of the overlays: subclasses override the empty hooks, and PluginManager, which shares
 * this package, sets the started and finished flags around those hooks.
 */
package com.honeywell.plugins;

import android.content.Context;
import android.view.View;

import com.honeywell.barcode.HSMDecodeResult;

import java.util.ArrayList;
import java.util.List;

/**
 * A plugin is a view drawn over the camera preview. PluginManager starts and stops it and hands
 * it the decode, decode-failure and image events while it runs.
 */
public class SwiftPlugin extends View
{
	/**
	 * getResultListeners returns this live list, so a caller that clears or changes it changes
	 * this plugin's listeners.
	 */
	private List<PluginResultListener> resultListeners = new ArrayList<PluginResultListener>();

	// Set by PluginManager between onStart and onStop
	boolean isStarted = false;

	// Set by finish; cleared when the plugin is started again
	boolean isFinished = false;

	public SwiftPlugin(Context context)
	{
		super(context);
	}

	protected void onStart() {}

	protected void onStop() {}

	protected void onDestroy() {}

	protected void onDecode(HSMDecodeResult[] results) {}

	protected void onDecodeFailed() {}

	protected void onImage(byte[] image, int width, int height) {}

	public void addResultListener(PluginResultListener listener)
	{
		resultListeners.add(listener);
	}

	public void removeResultListener(PluginResultListener listener)
	{
		resultListeners.remove(listener);
	}

	public List<PluginResultListener> getResultListeners()
	{
		return resultListeners;
	}

	/**
	 * This plugin gets no more decode, failure or image events until it is started again.
	 */
	protected void finish()
	{
		// isStarted stays set; PluginManager's isReceiving checks both flags, and a later start
		// clears this one.
		isFinished = true;
	}

	/**
	 * After the delay, every monitor listener's onPluginResultFound runs.
	 */
	protected void signalResultFound(int delayMs)
	{
		// The delayed call is posted on the main looper and goes to every monitor listener, not
		// only to this plugin's result listeners.
		PluginManager.signalResultFound(delayMs);
	}
}
