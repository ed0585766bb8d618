/*
 * Turns raw greyscale buffers into files, Android bitmaps or JPEG bytes. The PNG and JPG savers
 * and the cropper all build their image with CreateGreyscaleBitmap, and the two savers then
 * compress it into a file stream through saveBitmap. Every method catches its own exceptions, logs
 * them through HSMLog and reports failure as false or null instead of throwing.
 */
package com.honeywell.barcode;

import android.graphics.Bitmap;
import android.graphics.Point;

import com.honeywell.misc.HSMLog;

import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;

/**
 * Saves and converts 8-bit greyscale images (one byte a pixel, row by row). Failures are logged
 * and give false or null.
 */
public class ImageUtils
{
	/**
	 * Writes the bytes unchanged with no header, so whoever reads the file must already know the
	 * width and height.
	 */
	public static boolean SaveRawImage(String file, byte[] img)
	{
		try (FileOutputStream out = new FileOutputStream(file))
		{
			out.write(img);
			return true;
		}
		catch (Exception e)
		{
			HSMLog.e(e);
			return false;
		}
	}

	public static boolean SaveImageAsPNG(String file, byte[] img, int width, int height)
	{
		return saveBitmap(file, CreateGreyscaleBitmap(img, width, height), Bitmap.CompressFormat.PNG, 100);
	}

	public static boolean SaveImageAsJPG(String file, byte[] img, int width, int height, int quality)
	{
		return saveBitmap(file, CreateGreyscaleBitmap(img, width, height), Bitmap.CompressFormat.JPEG, quality);
	}

	/**
	 * An ARGB_8888 bitmap whose red, green and blue are each pixel's grey value.
	 */
	public static Bitmap CreateGreyscaleBitmap(byte[] img, int width, int height)
	{
		try
		{
			// img must hold at least width * height bytes; a shorter array throws inside the try,
			// and the method returns null.
			int[] pixels = new int[width * height];
			for (int i = 0; i < pixels.length; i++)
			{
				int grey = img[i] & 0xFF;
				// Copies the grey byte into all three colour channels with full alpha, e.g. 0x80
				// becomes 0xFF808080.
				pixels[i] = 0xFF000000 | (grey << 16) | (grey << 8) | grey;
			}
			return Bitmap.createBitmap(pixels, width, height, Bitmap.Config.ARGB_8888);
		}
		catch (Exception e)
		{
			HSMLog.e(e);
			return null;
		}
	}

	/**
	 * JPEG bytes of the upright box spanning the four corners of the bounds, clamped to the image.
	 */
	public static byte[] CreateCroppedGreyscaleJpg(byte[] img, int width, int height, BarcodeBounds bounds, int quality)
	{
		try
		{
			Point[] corners = {bounds.getTopLeft(), bounds.getTopRight(), bounds.getBottomRight(), bounds.getBottomLeft()};
			// Starting each edge at the opposite extreme lets the loop find the smallest box
			// around the corners; e.g. corners (10,20), (50,18), (52,60), (8,62) give left 8, top
			// 18, right 52 and bottom 62, which is a 45 by 45 crop.
			int left = width, top = height, right = 0, bottom = 0;
			for (Point p : corners)
			{
				left = Math.min(left, p.x);
				right = Math.max(right, p.x);
				top = Math.min(top, p.y);
				bottom = Math.max(bottom, p.y);
			}
			left = Math.max(0, left);
			top = Math.max(0, top);
			right = Math.min(width - 1, right);
			bottom = Math.min(height - 1, bottom);

			int cropWidth = right - left + 1;
			int cropHeight = bottom - top + 1;
			byte[] crop = new byte[cropWidth * cropHeight];
			for (int y = 0; y < cropHeight; y++)
				System.arraycopy(img, (top + y) * width + left, crop, y * cropWidth, cropWidth);

			ByteArrayOutputStream out = new ByteArrayOutputStream();
			CreateGreyscaleBitmap(crop, cropWidth, cropHeight).compress(Bitmap.CompressFormat.JPEG, quality, out);
			return out.toByteArray();
		}
		catch (Exception e)
		{
			HSMLog.e(e);
			return null;
		}
	}

	private static boolean saveBitmap(String file, Bitmap bitmap, Bitmap.CompressFormat format, int quality)
	{
		try (FileOutputStream out = new FileOutputStream(file))
		{
			return bitmap.compress(format, quality, out);
		}
		catch (Exception e)
		{
			HSMLog.e(e);
			return false;
		}
	}
}
