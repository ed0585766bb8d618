/*
 * Reacts to a decode with a beep, an optional brief flash and the results handed to each result
 * listener. It then marks itself finished and asks the monitor screens to close 20 ms later.
 * Between decodes it samples each frame's brightness so the overlay text can switch between black
 * and white, and onDraw paints the aimer line and the centred text.
 */
package com.honeywell.plugins.decode;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Handler;
import android.os.Looper;

import com.honeywell.barcode.HSMDecodeResult;
import com.honeywell.camera.CameraManager;
import com.honeywell.misc.HSMLog;
import com.honeywell.plugins.DecodeBasePlugin;
import com.honeywell.plugins.PluginManager;
import com.honeywell.plugins.PluginResultListener;

/**
 * The overlay HSMDecoder shows while scanning: an aimer line across the middle and the overlay
 * text near the bottom. It hands each decode to its DecodeResultListeners and closes the scan.
 */
public class DefaultDecodePlugin extends DecodeBasePlugin
{
	private static final int FLASH_MS = 200;

	private Paint paintAimer, paintText;
	private boolean flashEnabled = false;
	private boolean autoContrastText = false;

	// Mean brightness (0-255) of the last image frame
	private int meanBrightness = 0;

	public DefaultDecodePlugin(Context context)
	{
		super(context);

		paintAimer = new Paint();
		paintAimer.setStyle(Paint.Style.STROKE);
		paintAimer.setStrokeWidth(3);

		paintText = new Paint();
		paintText.setAntiAlias(true);
		paintText.setTextSize(40);
	}

	public void setAimerColor(int color)
	{
		setAccentColor(color);
	}

	public void enableFlash(boolean enable)
	{
		flashEnabled = enable;
	}

	public boolean isFlashEnabled()
	{
		return flashEnabled;
	}

	/** Draws the text in black or white, whichever stands out from the camera image. */
	public void enableAutoContrastText(boolean enable)
	{
		autoContrastText = enable;
	}

	/** Unregisters the plugin and drops its listeners. */
	public void dispose()
	{
		PluginManager.removePlugin(this);
		getResultListeners().clear();
	}

	@Override
	protected void onDecode(HSMDecodeResult[] results)
	{
		try
		{
			super.onDecode(results);
			beepIfSoundEnabled();
			if (flashEnabled)
				fireFlash();
			// Finishing before the listeners run means no further decode or image events reach
			// this plugin while the scan closes.
			finish();
			// Every result listener must be a DecodeResultListener; any other type throws a
			// ClassCastException, which is caught and logged, so the later listeners and
			// signalResultFound are skipped.
			for (PluginResultListener listener : getResultListeners())
				((DecodeResultListener) listener).onHSMDecodeResult(results);
			signalResultFound(20);
		}
		catch (Exception e)
		{
			HSMLog.e(e);
		}
	}

	@Override
	protected void onImage(byte[] image, int width, int height)
	{
		super.onImage(image, width, height);
		long sum = 0;
		int count = 0;
		// Samples every 16th byte, e.g. 19200 of the 307200 bytes of a 640 by 480 frame; an empty
		// frame leaves count at 0 and the mean at 0.
		for (int i = 0; i < width * height; i += 16, count++)
			sum += image[i] & 0xFF;
		meanBrightness = count == 0 ? 0 : (int) (sum / count);
		invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas)
	{
		super.onDraw(canvas);
		int width = getWidth();
		int height = getHeight();

		if (enableAimer)
		{
			paintAimer.setColor(accentColor);
			canvas.drawLine(0, height / 2, width, height / 2, paintAimer);
		}

		// A mean of 128 or more counts as a light image and gets black text.
		if (autoContrastText)
			paintText.setColor(meanBrightness > 127 ? Color.BLACK : Color.WHITE);
		else
			paintText.setColor(textColor);
		float textWidth = paintText.measureText(overlayText);
		// Centres the text horizontally and puts its baseline two text heights above the bottom,
		// which is 80 pixels at the size of 40.
		canvas.drawText(overlayText, (width - textWidth) / 2, height - paintText.getTextSize() * 2, paintText);
	}

	/** Turns the flash on briefly, unless it is already on. */
	private void fireFlash()
	{
		final CameraManager cameraMgr = CameraManager.getInstance(getContext());
		// A flash that is already on is left alone, so it is not switched off after FLASH_MS.
		if (cameraMgr.isFlashEnabled())
			return;
		cameraMgr.enableFlash(true);
		new Handler(Looper.getMainLooper()).postDelayed(new Runnable()
		{
			public void run()
			{
				cameraMgr.enableFlash(false);
			}
		}, FLASH_MS);
	}
}
