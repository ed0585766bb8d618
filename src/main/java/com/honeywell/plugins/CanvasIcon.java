/*
 * Wraps a bitmap so a plugin can draw it at a position and read its width for layout.
 */
package com.honeywell.plugins;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;

/**
 * A bitmap drawn on a plugin's canvas.
 */
public class CanvasIcon
{
	private Bitmap bitmap;

	public CanvasIcon(Bitmap bitmap)
	{
		this.bitmap = bitmap;
	}

	/** Draws the bitmap with its top-left corner at (x, y). */
	public void Draw(Canvas canvas, int x, int y, Paint paint)
	{
		// A null paint draws with default settings.
		canvas.drawBitmap(bitmap, x, y, paint);
	}

	public int getWidth()
	{
		return bitmap.getWidth();
	}
}
