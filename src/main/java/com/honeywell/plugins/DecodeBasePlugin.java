/*
 * Holds the appearance and feedback settings that the decode plugins read when they draw and when
 * they react to a decode. The setters only store values, and subclasses repaint or beep using
 * them.
 */
package com.honeywell.plugins;

import android.content.Context;
import android.graphics.Color;
import android.media.AudioManager;
import android.media.ToneGenerator;

import com.honeywell.misc.HSMLog;

/**
 * The settings the decode plugins share: overlay text and its colour, accent colour, aimer and
 * sound.
 */
public class DecodeBasePlugin extends SwiftPlugin
{
	protected String overlayText = "";
	protected int textColor = Color.WHITE;
	/**
	 * Defaults to the same red that SwiftPluginHelper.drawAimer uses.
	 */
	protected int accentColor = Color.argb(255, 238, 49, 36);
	protected boolean enableAimer = true;
	private boolean soundEnabled = true;
	private ToneGenerator toneGenerator;

	public DecodeBasePlugin(Context context)
	{
		super(context);
	}

	public void setText(String text)
	{
		overlayText = text;
	}

	public void setTextColor(int color)
	{
		textColor = color;
	}

	public void setAccentColor(int color)
	{
		accentColor = color;
	}

	public void enableAimer(boolean enable)
	{
		enableAimer = enable;
	}

	public void enableSound(boolean enable)
	{
		soundEnabled = enable;
	}

	/** A short beep while sound is on. */
	protected void beepIfSoundEnabled()
	{
		try
		{
			if (!soundEnabled)
				return;
			// Created on the first beep and reused afterwards; the 150 ms tone is started without
			// waiting, and any audio failure is only logged.
			if (toneGenerator == null)
				toneGenerator = new ToneGenerator(AudioManager.STREAM_NOTIFICATION, ToneGenerator.MAX_VOLUME);
			toneGenerator.startTone(ToneGenerator.TONE_PROP_BEEP, 150);
		}
		catch (Exception e)
		{
			HSMLog.e(e);
		}
	}
}
