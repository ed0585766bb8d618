/*
 * Hosts the decode view for one scan. It registers itself as a plugin monitor when created and
 * closes when any plugin signals a result. onDestroy unregisters before disposing the view, so a
 * result signal that is still queued no longer reaches this screen.
 */
package com.honeywell.camera;

import android.app.Activity;
import android.os.Bundle;

import com.honeywell.barcode.HSMDecodeComponent;
import com.honeywell.misc.HSMLog;
import com.honeywell.plugins.PluginManager;
import com.honeywell.plugins.PluginMonitorEventListener;
import com.honeywell.plugins.SwiftPlugin;

/**
 * The scan screen HSMDecoder.scanBarcode starts: one HSMDecodeComponent filling the screen. It
 * closes as soon as a plugin has found its result.
 */
public class HSMCameraPreview extends Activity implements PluginMonitorEventListener
{
	private HSMDecodeComponent decodeComponent;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		HSMLog.trace();
		super.onCreate(savedInstanceState);
		decodeComponent = new HSMDecodeComponent(this);
		setContentView(decodeComponent);
		PluginManager.addPluginMonitorEventListener(this);
	}

	@Override
	protected void onDestroy()
	{
		HSMLog.trace();
		PluginManager.removePluginMonitorEventListener(this);
		decodeComponent.dispose();
		super.onDestroy();
	}

	@Override
	public void onPluginAdded(SwiftPlugin plugin) {}

	@Override
	public void onPluginRemoved(SwiftPlugin plugin) {}

	@Override
	public void onPluginResultFound()
	{
		finish();
	}
}
