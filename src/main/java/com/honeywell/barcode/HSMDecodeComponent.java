/*
 * Stacks a camera preview layer beneath a frame layer for plugin views so the component can be
 * placed in an XML layout. init registers with PluginManager, which then calls onPluginAdded and
 * onPluginRemoved to move plugin views in and out of the top layer. dispose or detachment from the
 * window unregisters it. In the layout editor, only a placeholder label is shown.
 */
package com.honeywell.barcode;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.honeywell.camera.CameraPreviewLayer;
import com.honeywell.misc.HSMLog;
import com.honeywell.plugins.PluginManager;
import com.honeywell.plugins.PluginMonitorEventListener;
import com.honeywell.plugins.SwiftPlugin;

/**
 * Frame layout holding the camera preview layer and a layer for plugin views,
 * so that it can be configured from an Xml layout.
 */
public class HSMDecodeComponent extends FrameLayout implements PluginMonitorEventListener
{
	private CameraPreviewLayer camPreviewLayer;
    FrameLayout pluginUILayer;
	FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(
			FrameLayout.LayoutParams.MATCH_PARENT,
			FrameLayout.LayoutParams.MATCH_PARENT);

	public HSMDecodeComponent(Context context) {
		super(context);
		init(context);
	}

	public HSMDecodeComponent(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	public HSMDecodeComponent(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context);
	}
	
	private void init(Context context)
	{
		// In edit mode both layers stay null and no listener is registered, so enableScanning
		// cannot be used.
		if (isInEditMode())
		{
			// Placeholder shown in the layout editor
			TextView t = new TextView(context);
			t.setText("HSM Decode Component");
			t.setTextColor(0xFFFF0000);
			addView(t);
			this.setBackgroundColor(0xFFCCCCCC);
			return;
		}
		camPreviewLayer = new CameraPreviewLayer(context);
		// The preview is added first so that it draws beneath the plugin layer, which is added
		// after it.
		this.addView(camPreviewLayer, layoutParams);
        pluginUILayer = new FrameLayout(context);
        this.addView(pluginUILayer, layoutParams);

		PluginManager.addPluginMonitorEventListener(this);
	}
	
	public void dispose() {
		PluginManager.removePluginMonitorEventListener(this);
	}

	/** Allows you to turn on and off scanning manually. */
	public void enableScanning(Boolean enable)
	{
		if(enable)
			camPreviewLayer.startScanning();
		else
			camPreviewLayer.stopScanning();
	}

    @Override
    public void onPluginAdded(SwiftPlugin plugin)
    {
        try
        {
            // A view can have only one parent, so it is detached first; a parent that is not a
            // FrameLayout fails the cast, and the plugin is then logged and not added.
            if(plugin.getParent() != null)
                ((FrameLayout)plugin.getParent()).removeView(plugin);
            pluginUILayer.addView(plugin, layoutParams);
        }
        catch (Exception e)
        {
            HSMLog.e(e);
        }
    }

    @Override
    public void onPluginRemoved(SwiftPlugin plugin) {
        pluginUILayer.removeView(plugin);
    }

    @Override
    public void onPluginResultFound() {
    }

	@Override
    protected void onDetachedFromWindow() {
        // Children are removed, and init is not rerun if the view is attached again.
        PluginManager.removePluginMonitorEventListener(this);
        this.removeAllViews();
        super.onDetachedFromWindow();
    }
}
