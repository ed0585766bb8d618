/*
 * Scans from a full camera picture instead of a preview frame. takePicture delivers a JPEG, which
 * is decoded to a bitmap, reduced to one grey byte a pixel, stored as CameraManager's last image
 * and passed to DecodeManager. The results then go to PluginManager as either a decode or a
 * failure event, and the preview is restarted.
 */
package com.honeywell.camera;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.hardware.Camera;

import com.honeywell.barcode.DecodeManager;
import com.honeywell.barcode.HSMDecodeResult;
import com.honeywell.misc.HSMLog;
import com.honeywell.plugins.PluginManager;

/**
 * Decodes one picture taken at the camera's full picture size instead of a preview frame.
 */
public class FullResolutionDecode
{
	/**
	 * Takes a picture with the running camera, decodes it and hands the results to the plugins,
	 * then restarts the preview.
	 */
	public static void scanBarcode(final Context context)
	{
		HSMLog.trace();
		final CameraManager cameraMgr = CameraManager.getInstance(context);
		cameraMgr.getCamera().takePicture(null, null, new Camera.PictureCallback()
		{
			@Override
			public void onPictureTaken(byte[] jpeg, Camera camera)
			{
				try
				{
					// Starts empty so an undecodable JPEG, for which decodeByteArray returns null,
					// is reported as a failed decode.
					HSMDecodeResult[] results = new HSMDecodeResult[0];
					Bitmap picture = BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length);
					if (picture != null)
					{
						int width = picture.getWidth();
						int height = picture.getHeight();
						byte[] grey = toGreyscale(picture);
						cameraMgr.setLastImage(grey, width, height);
						results = DecodeManager.getInstance(context).decode(grey, width, height);
					}
					if (results.length > 0)
						PluginManager.onDecode(results);
					else
						PluginManager.onDecodeFailed();

					// Taking a picture stops the preview
					cameraMgr.stopPreview();
					cameraMgr.startPreview();
				}
				catch (Exception e)
				{
					HSMLog.e(e);
				}
			}
		});
	}

	/** One luminance byte a pixel, row by row. */
	private static byte[] toGreyscale(Bitmap picture)
	{
		int width = picture.getWidth();
		int height = picture.getHeight();
		int[] pixels = new int[width * height];
		picture.getPixels(pixels, 0, width, 0, 0, width, height);
		byte[] grey = new byte[pixels.length];
		for (int i = 0; i < pixels.length; i++)
		{
			int p = pixels[i];
			// The integer weights 77, 150 and 29 sum to 256, so the shift by 8 keeps the result in
			// 0 to 255; pure white gives 255, and pure red gives 255 * 77 >> 8 = 76.
			grey[i] = (byte) ((((p >> 16) & 0xFF) * 77 + ((p >> 8) & 0xFF) * 150 + (p & 0xFF) * 29) >> 8);
		}
		return grey;
	}
}
