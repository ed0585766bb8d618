/*
 * Shared plugin utilities, mostly geometry. imgCoordToViewCoord and convertScreenToImage move
 * points between the camera image and the preview view for each display rotation, assuming a
 * sensor mounted at 90 degrees. drawAimer draws the crosshair.
 */
package com.honeywell.plugins;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.view.Surface;
import android.view.WindowManager;

import com.honeywell.barcode.GlobalState;
import com.honeywell.misc.HSMLog;

/**
 * Helpers the plugins share: resources, screen rotation, mapping between camera image and view
 * coordinates, and the aimer.
 */
public class SwiftPluginHelper
{
	/**
	 * The drawable's bitmap, or null when the app has no drawable of that name.
	 */
	public static Bitmap loadImageFromResourceDrawable(Context context, String name)
	{
		try
		{
			int id = GlobalState.getResId(context, "drawable", name);
			// An id of 0 means no drawable has that name, so null is returned without touching the
			// resources.
			if (id == 0)
				return null;
			return BitmapFactory.decodeResource(context.getResources(), id);
		}
		catch (Exception e)
		{
			HSMLog.e(e);
			return null;
		}
	}

	/** The default display's Surface.ROTATION_* value. */
	public static int getScreenRotation(Context context)
	{
		WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
		return wm.getDefaultDisplay().getRotation();
	}

	public static Point imgCoordToViewCoord(Point p, int viewWidth, int viewHeight, int imgWidth, int imgHeight, int rotation)
	{
		return imgCoordToViewCoord(p, viewWidth, viewHeight, imgWidth, imgHeight, rotation, false);
	}

	/**
	 * Maps a camera image point to the view the preview fills. The preview of a sensor mounted at
	 * 90 degrees is turned clockwise by 90 degrees at ROTATION_0, not at all at ROTATION_90, by 270
	 * at ROTATION_180 and by 180 at ROTATION_270. The front camera's image is mirrored along x
	 * first.
	 */
	public static Point imgCoordToViewCoord(Point p, int viewWidth, int viewHeight, int imgWidth, int imgHeight, int rotation, boolean frontCamera)
	{
		// Mirroring uses imgWidth - x, so x = 0 maps to imgWidth rather than imgWidth - 1.
		int x = frontCamera ? imgWidth - p.x : p.x;
		int y = p.y;
		switch (rotation)
		{
		case Surface.ROTATION_0:
			// Example: a 640 by 480 image in a 1080 by 1920 view, point (320, 120), gives x = (480
			// - 120) * 1080 / 480 = 810 and y = 320 * 1920 / 640 = 960.
			return new Point((imgHeight - y) * viewWidth / imgHeight, x * viewHeight / imgWidth);
		case Surface.ROTATION_180:
			return new Point(y * viewWidth / imgHeight, (imgWidth - x) * viewHeight / imgWidth);
		case Surface.ROTATION_270:
			return new Point((imgWidth - x) * viewWidth / imgWidth, (imgHeight - y) * viewHeight / imgHeight);
		// ROTATION_90, and any other value, maps by scaling alone.
		default:
			return new Point(x * viewWidth / imgWidth, y * viewHeight / imgHeight);
		}
	}

	/**
	 * Maps a view point back to the rear camera's image; the inverse of imgCoordToViewCoord.
	 */
	public static Point convertScreenToImage(Point p, int viewWidth, int viewHeight, int imgWidth, int imgHeight, int rotation)
	{
		switch (rotation)
		{
		case Surface.ROTATION_0:
			// Continuing the example, view point (810, 960) gives (960 * 640 / 1920, 480 - 810 *
			// 480 / 1080) = (320, 120); integer division truncates, so other points can come back
			// a pixel off.
			return new Point(p.y * imgWidth / viewHeight, imgHeight - p.x * imgHeight / viewWidth);
		case Surface.ROTATION_180:
			return new Point(imgWidth - p.y * imgWidth / viewHeight, p.x * imgHeight / viewWidth);
		case Surface.ROTATION_270:
			return new Point(imgWidth - p.x * imgWidth / viewWidth, imgHeight - p.y * imgHeight / viewHeight);
		default:
			return new Point(p.x * imgWidth / viewWidth, p.y * imgHeight / viewHeight);
		}
	}

	/** A crosshair of two lines, size long, through the centre. */
	public static void drawAimer(Canvas canvas, int centerX, int centerY, int size)
	{
		Paint paint = new Paint();
		paint.setColor(Color.argb(255, 238, 49, 36));
		paint.setStrokeWidth(3);
		canvas.drawLine(centerX - size / 2, centerY, centerX + size / 2, centerY, paint);
		canvas.drawLine(centerX, centerY - size / 2, centerX, centerY + size / 2, paint);
	}
}
