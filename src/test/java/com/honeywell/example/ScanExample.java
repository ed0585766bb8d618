/*
 * Prints the activation result with GetLastLMErrorString, then the symbology, data and corner
 * coordinates of each decoded barcode. After scanBarcode, the scan screen is built from the
 * started intent and given a surface, and one frame at the camera's reported preview size is fed
 * in. Once the main looper has run 50 ms, a finishing screen means a barcode was found.
 */
package com.honeywell.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.hardware.Camera;
import android.os.Looper;
import android.view.SurfaceView;
import android.view.ViewGroup;

import com.honeywell.TestBarcodes;
import com.honeywell.barcode.BarcodeBounds;
import com.honeywell.barcode.DecodeManager;
import com.honeywell.barcode.HSMDecodeComponent;
import com.honeywell.barcode.HSMDecodeResult;
import com.honeywell.barcode.HSMDecoder;
import com.honeywell.barcode.Symbology;
import com.honeywell.camera.CameraManager;
import com.honeywell.camera.HSMCameraPreview;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;

/**
 * The example app: it scans the image named by -Dexample.image (the bundled sample by default)
 * through HSMDecoder's scan screen, with Robolectric playing the device:
 *
 *   mvn -q test -Dtest=ScanExample -Dexample.image=/path/to/barcode.png
 */
@RunWith(RobolectricTestRunner.class)
public class ScanExample
{
	@Test
	public void scan() throws Exception
	{
		// The device: a rear camera, and the app's activity
		TestBarcodes.addCameras(false);
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

		// The app
		HSMDecoder decoder = HSMDecoder.getInstance(activity);
		DecodeManager decodeManager = DecodeManager.getInstance(activity);
		// The result is only printed; the scan goes ahead even if activation failed.
		int activation = decodeManager.activate("example-rights-id");
		System.out.println("Activation: " + activation + ", " + decodeManager.GetLastLMErrorString());
		decoder.enableSymbology(Symbology.SYMS);
		decoder.addResultListener(results -> {
			for (HSMDecodeResult result : results)
			{
				BarcodeBounds b = result.getBarcodeBounds();
				System.out.println(result.getSymbology() + ": " + result.getBarcodeData() + " at (" + b.getTopLeft().x + ","
						+ b.getTopLeft().y + ")-(" + b.getBottomRight().x + "," + b.getBottomRight().y + ")");
			}
		});
		decoder.scanBarcode();

		// The device: the scan screen opens, its surface appears and the camera sees the image
		Intent intent = shadowOf(activity).getNextStartedActivity();
		HSMCameraPreview screen = Robolectric.buildActivity(HSMCameraPreview.class, intent).setup().get();
		HSMDecodeComponent component = (HSMDecodeComponent) ((ViewGroup) screen.findViewById(android.R.id.content)).getChildAt(0);
		TestBarcodes.createSurface((SurfaceView) component.getChildAt(0));
		// The frame is built at the preview size the camera reports, so its byte count matches
		// what the callback expects.
		Camera.Size size = CameraManager.getInstance(activity).getCamera().getParameters().getPreviewSize();
		TestBarcodes.camera(activity).invokePreviewCallback(frame(activity, size.width, size.height));
		// Gives the posted close of the scan screen time to run; ScanScreenTest sees it within 20
		// ms.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
		System.out.println(screen.isFinishing() ? "Scan screen closed." : "No barcode found; the scan screen stays open.");
		HSMDecoder.disposeInstance();
	}

	/** The image fitted into the camera's preview, as an NV21 frame. */
	private static byte[] frame(Activity activity, int width, int height) throws Exception
	{
		// An unset or empty property falls back to the bundled asset images/sample.png.
		String file = System.getProperty("example.image", "");
		byte[] bytes;
		if (file.isEmpty())
		{
			try (InputStream in = activity.getAssets().open("images/sample.png"))
			{
				bytes = in.readAllBytes();
			}
		}
		else
			bytes = Files.readAllBytes(Paths.get(file));
		// Unreadable image data makes decodeByteArray return null, and the getWidth call below
		// then throws.
		Bitmap image = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);

		Bitmap preview = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(preview);
		// The white surround gives the fitted image a light margin on every side it doesn't fill.
		canvas.drawColor(Color.WHITE);
		// Shrinks to fit but never enlarges. A 1280x720 image in a 640x480 preview gets min(1,
		// 0.5, 0.667) = 0.5 and is drawn at 640x360 from (0,60) to (640,420). A 200x100 image
		// keeps scale 1 and sits from (220,190) to (420,290).
		float scale = Math.min(1f, Math.min((float) width / image.getWidth(), (float) height / image.getHeight()));
		int w = (int) (image.getWidth() * scale), h = (int) (image.getHeight() * scale);
		canvas.drawBitmap(image, null, new Rect((width - w) / 2, (height - h) / 2, (width + w) / 2, (height + h) / 2), null);

		// NV21 holds width*height luma bytes followed by half as many interleaved chroma bytes,
		// 460800 in all at 640x480. Filling with 128 makes the chroma neutral, and the loop then
		// overwrites the luma.
		byte[] nv21 = new byte[width * height * 3 / 2];
		java.util.Arrays.fill(nv21, (byte) 128);
		for (int y = 0; y < height; y++)
			for (int x = 0; x < width; x++)
			{
				int p = preview.getPixel(x, y);
				// The weights 77, 150 and 29 sum to 256, so the shift divides by 256: white gives
				// 255 and black gives 0.
				nv21[y * width + x] = (byte) ((Color.red(p) * 77 + Color.green(p) * 150 + Color.blue(p) * 29) >> 8);
			}
		return nv21;
	}
}
