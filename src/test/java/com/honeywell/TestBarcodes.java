/*
 * Test fixture for the library. It draws ZXing-generated barcodes into white greyscale buffers and
 * converts them to NV21 preview frames or JPEG pictures. It also sets up Robolectric's shadow
 * cameras and surfaces, so CameraManager and the preview views can run without a device. Monitor
 * records the plugin manager's events for assertions.
 */
package com.honeywell;

import android.graphics.Bitmap;
import android.hardware.Camera;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.common.BitMatrix;
import com.honeywell.barcode.ImageUtils;

import com.honeywell.camera.CameraManager;
import com.honeywell.plugins.PluginMonitorEventListener;
import com.honeywell.plugins.SwiftPlugin;

import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowSurfaceView;

import java.util.ArrayList;
import java.util.List;

import java.io.ByteArrayOutputStream;

/**
 * Draws barcodes into 8-bit grey images with ZXing's writers and plays the device's part.
 */
public final class TestBarcodes
{
	private TestBarcodes() {}

	/** A white image. */
	public static byte[] blank(int width, int height)
	{
		byte[] image = new byte[width * height];
		// 0xFF is white, so anything not drawn reads as background.
		java.util.Arrays.fill(image, (byte) 0xFF);
		return image;
	}

	/** Draws a barcode of the given size with its top-left corner at (x, y). */
	public static void draw(byte[] image, int width, BarcodeFormat format, String text, int x, int y, int w, int h) throws Exception
	{
		BitMatrix m = new MultiFormatWriter().encode(text, format, w, h);
		// Dark modules become 0 and light ones 0xFF; nothing is clipped, so a barcode past the
		// right edge wraps into the next row, and one past the bottom throws.
		for (int row = 0; row < m.getHeight(); row++)
			for (int col = 0; col < m.getWidth(); col++)
				image[(y + row) * width + x + col] = (byte) (m.get(col, row) ? 0 : 0xFF);
	}

	/** A grey image as an NV21 frame: the grey plane followed by neutral chroma. */
	public static byte[] nv21(byte[] grey, int width, int height)
	{
		// NV21 holds a full-size luminance plane followed by interleaved chroma at quarter
		// resolution, so a 640 by 480 frame takes 460800 bytes.
		byte[] frame = new byte[width * height * 3 / 2];
		System.arraycopy(grey, 0, frame, 0, grey.length);
		java.util.Arrays.fill(frame, grey.length, frame.length, (byte) 128);
		return frame;
	}

	public static byte[] jpeg(byte[] grey, int width, int height)
	{
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageUtils.CreateGreyscaleBitmap(grey, width, height).compress(Bitmap.CompressFormat.JPEG, 100, out);
		return out.toByteArray();
	}

	/** The device has one rear camera (and a front one when asked). */
	public static void addCameras(boolean withFront)
	{
		// Clearing first keeps cameras from earlier tests out; the rear camera's 90-degree
		// orientation matches the mounting that SwiftPluginHelper's mappings assume.
		ShadowCamera.clearCameraInfo();
		Camera.CameraInfo rear = new Camera.CameraInfo();
		rear.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
		rear.orientation = 90;
		ShadowCamera.addCameraInfo(0, rear);
		if (withFront)
		{
			Camera.CameraInfo front = new Camera.CameraInfo();
			front.facing = Camera.CameraInfo.CAMERA_FACING_FRONT;
			front.orientation = 270;
			ShadowCamera.addCameraInfo(1, front);
		}
	}

	/** The camera CameraManager opened, as Robolectric shows it. */
	public static ShadowCamera camera(android.content.Context context)
	{
		return Shadow.extract(CameraManager.getInstance(context).getCamera());
	}

	/** The preview's surface is created, as the window system does when it is shown. */
	public static void createSurface(android.view.SurfaceView view)
	{
		ShadowSurfaceView.FakeSurfaceHolder holder = ((ShadowSurfaceView) Shadow.extract(view)).getFakeSurfaceHolder();
		// Iterates a copy, so a callback that adds or removes callbacks during surfaceCreated
		// cannot break the loop.
		for (android.view.SurfaceHolder.Callback callback : new ArrayList<>(holder.getCallbacks()))
			callback.surfaceCreated(holder);
	}

	/** Records the plugin manager's events. */
	public static class Monitor implements PluginMonitorEventListener
	{
		public final List<SwiftPlugin> plugins = new ArrayList<>();
		/**
		 * Counts onPluginResultFound calls, while plugins mirrors the registered plugins in the
		 * order they were announced.
		 */
		public int resultsFound = 0;

		public void onPluginAdded(SwiftPlugin plugin) { plugins.add(plugin); }

		public void onPluginRemoved(SwiftPlugin plugin) { plugins.remove(plugin); }

		public void onPluginResultFound() { resultsFound++; }
	}
}
