/*
 * Exercises HSMDecoder's camera handling under Robolectric: full-resolution picture scans, the
 * last-image buffer and its raw, PNG and JPEG saves, flash, camera switching, focus mode, opening
 * and releasing the camera, and the autofocus trigger after failed frames. setUp prepares camera
 * 0's mode lists, builds an activity, activates DecodeManager, enables QR and routes every result
 * array into received. tearDown disposes the component and the decoder singleton, so each test
 * gets a fresh decoder. Tests that feed frames call startPreview first, because frames are only
 * expected to flow once the component's surface exists.
 */
package com.honeywell.camera;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.hardware.Camera;
import android.view.SurfaceView;

import com.google.zxing.BarcodeFormat;
import com.honeywell.TestBarcodes;
import com.honeywell.barcode.ActiveCamera;
import com.honeywell.barcode.DecodeManager;
import com.honeywell.barcode.HSMDecodeComponent;
import com.honeywell.barcode.HSMDecodeResult;
import com.honeywell.barcode.HSMDecoder;
import com.honeywell.barcode.Symbology;
import com.honeywell.plugins.SwiftPlugin;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import stubs.camera.ShadowLensCamera;

@RunWith(RobolectricTestRunner.class)
public class CameraTest
{
	/**
	 * Preview frame size the tests build frames in; assertSameImage requires bitmaps of exactly
	 * this size.
	 */
	private static final int W = 640, H = 480;
	private Activity app;
	private HSMDecoder decoder;
	private HSMDecodeComponent component;
	/**
	 * One entry per delivery to the listener added in setUp; received.get(0)[0] is the first
	 * barcode of the first delivery.
	 */
	private final List<HSMDecodeResult[]> received = new ArrayList<>();

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	/** Records the events a plugin gets. */
	private static class RecordingPlugin extends SwiftPlugin
	{
		/**
		 * Raised on each onDecodeFailed call; one failed full-resolution picture must bring it to
		 * exactly 1.
		 */
		int failures = 0;

		RecordingPlugin(android.content.Context context) { super(context); }

		@Override
		protected void onDecodeFailed() { failures++; }
	}

	@Before
	public void setUp()
	{
		// Called with true here because flashCameraChoiceAndFocus switches to a front camera at
		// index 1; the other test files pass false.
		TestBarcodes.addCameras(true);
		// Lists torch among camera 0's flash modes and fixed among its focus modes, the values the
		// flash and focus assertions select. The camera is then released at once so the decoder
		// can open it itself.
		Camera device = Camera.open(0);
		Camera.Parameters params = device.getParameters();
		params.set("flash-mode-values", "off,on,torch");
		params.set("focus-mode-values", "auto,fixed");
		device.release();

		app = Robolectric.buildActivity(Activity.class).setup().get();
		decoder = HSMDecoder.getInstance(app);
		DecodeManager.getInstance(app).activate("rights-id");
		decoder.enableSymbology(Symbology.QR);
		decoder.addResultListener(results -> received.add(results));
	}

	@After
	public void tearDown()
	{
		// Null in tests that never call startPreview, such as flashCameraChoiceAndFocus.
		if (component != null)
			component.dispose();
		// Without this the singleton, its listener and its settings would carry into the next
		// test's getInstance.
		HSMDecoder.disposeInstance();
	}

	private void startPreview()
	{
		component = new HSMDecodeComponent(app);
		app.setContentView(component);
		// The component's first child is its SurfaceView, and the tests expect creating that
		// surface to start the camera preview.
		TestBarcodes.createSurface((SurfaceView) component.getChildAt(0));
	}

	/**
	 * Builds a grey image of width*height bytes whose first row holds a ramp. If asked, it also
	 * holds a QR code for "FULL-RES" in the middle quarter, which at 640x480 is the 320x240 area
	 * from (160,120).
	 */
	private static byte[] image(int width, int height, boolean withBarcode) throws Exception
	{
		byte[] grey = TestBarcodes.blank(width, height);
		// Byte casts wrap, so at width 640 the ramp restarts after column 255: column 100 holds
		// 100, and column 300 holds 44.
		for (int i = 0; i < width; i++)
			grey[i] = (byte) i;
		if (withBarcode)
			TestBarcodes.draw(grey, width, BarcodeFormat.QR_CODE, "FULL-RES", width / 4, height / 4, width / 2, height / 2);
		return grey;
	}

	private static Bitmap read(String file) throws Exception
	{
		byte[] bytes = Files.readAllBytes(new File(file).toPath());
		return BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
	}

	/**
	 * Each grey byte must come back as an opaque pixel with that value in red, green and blue.
	 * Masking with 0xFF stops sign extension, and multiplying by 0x010101 copies the byte into all
	 * three channels, so 0x80 becomes 0xFF808080. Index i is read row-major at (i % W, i / W).
	 */
	private static void assertSameImage(byte[] grey, Bitmap bitmap)
	{
		assertEquals(W, bitmap.getWidth());
		assertEquals(H, bitmap.getHeight());
		for (int i = 0; i < grey.length; i++)
			assertEquals(0xFF000000 | (grey[i] & 0xFF) * 0x010101, bitmap.getPixel(i % W, i / W));
	}

	@Test
	public void fullResolutionScanDecodesAPictureAndRestartsThePreview() throws Exception
	{
		startPreview();
		RecordingPlugin plugin = new RecordingPlugin(app);
		decoder.registerPlugin(plugin);

		// A 1280x960 JPEG with no barcode, twice the preview size; the scan must fail once and
		// deliver nothing.
		ShadowLensCamera.setPictureInFrontOfLens(TestBarcodes.jpeg(image(1280, 960, false), 1280, 960));
		decoder.scanBarcodeFullResolution();
		assertEquals(1, plugin.failures);
		assertTrue(received.isEmpty());

		// Waits longer than the 350 ms in which ScanScreenTest shows a repeated scan request being
		// dropped.
		Thread.sleep(360);
		ShadowLensCamera.setPictureInFrontOfLens(TestBarcodes.jpeg(image(1280, 960, true), 1280, 960));
		decoder.scanBarcodeFullResolution();
		assertEquals(1, received.size());
		assertEquals("FULL-RES", received.get(0)[0].getBarcodeData());
		// The last image keeps the picture's 1280x960 size rather than the preview's.
		assertEquals(1280, decoder.getLastImage().getWidth());
		assertEquals(960, decoder.getLastImage().getHeight());
		assertTrue(TestBarcodes.camera(app).isPreviewing());
	}

	@Test
	public void theLastImageIsTheLastFrameAndSavesAsRawPngAndJpg() throws Exception
	{
		String raw = new File(folder.getRoot(), "last.raw").getPath();
		String png = new File(folder.getRoot(), "last.png").getPath();
		String jpg = new File(folder.getRoot(), "last.jpg").getPath();
		// Before any frame there is no last image, and every save reports false instead of
		// writing.
		assertNull(decoder.getLastImage());
		assertFalse(decoder.saveLastImageAsRaw(raw));
		assertFalse(decoder.saveLastImageAsPng(png));
		assertFalse(decoder.saveLastImageAsJpg(jpg, 90));

		startPreview();
		byte[] grey = image(W, H, true);
		// One preview frame becomes the last image and also decodes the QR code, which fills
		// received for the crop check below.
		TestBarcodes.camera(app).invokePreviewCallback(TestBarcodes.nv21(grey, W, H));

		assertSameImage(grey, decoder.getLastImage());

		assertTrue(decoder.saveLastImageAsRaw(raw));
		// The raw file holds exactly the W*H grey bytes, with nothing around them.
		assertArrayEquals(grey, Files.readAllBytes(new File(raw).toPath()));
		assertTrue(decoder.saveLastImageAsPng(png));
		assertSameImage(grey, read(png));
		assertTrue(decoder.saveLastImageAsJpg(jpg, 95));
		Bitmap savedJpg = read(jpg);
		assertEquals(H, savedJpg.getHeight());
		// JPEG is lossy, so only pixel (100,0), where the ramp holds 100, is checked, on its blue
		// byte and within 8.
		assertTrue(Math.abs((savedJpg.getPixel(100, 0) & 0xFF) - 100) < 8);

		HSMDecodeResult result = received.get(0)[0];
		Bitmap crop = decoder.getLastBarcodeImage(result.getBarcodeBounds());
		// The crop is as wide as the bounds counted inclusively: corners at x 170 and 469 give 300
		// pixels.
		assertEquals(result.getBarcodeBounds().getBottomRight().x - result.getBarcodeBounds().getTopLeft().x + 1, crop.getWidth());
		// The code lies inside the 320x240 area drawn at (160,120), so its crop is wider than 160
		// and at most 320.
		assertTrue(crop.getWidth() < W / 2 + 1 && crop.getWidth() > W / 4);
	}

	@Test
	public void flashCameraChoiceAndFocus() throws Exception
	{
		CameraManager cameraMgr = CameraManager.getInstance(app);
		// No preview is started here, so the decoder is expected to open the camera itself, and
		// torch must be the flash mode set.
		decoder.toggleFlash(true);
		assertTrue(decoder.isFlashToggled());
		assertEquals(Camera.Parameters.FLASH_MODE_TORCH, decoder.getCamera().getParameters().getFlashMode());
		decoder.toggleFlash(false);
		assertFalse(decoder.isFlashToggled());

		// Flash is turned on before the switch to show that switching clears it.
		decoder.toggleFlash(true);
		decoder.setActiveCamera(ActiveCamera.FRONT_FACING);
		assertEquals(1, cameraMgr.getOpenCameraIndex());
		assertTrue(cameraMgr.usingFrontCamera());
		// The camera switched to gets the default settings, and its flash is off
		assertEquals(100, decoder.getCamera().getParameters().getJpegQuality());
		assertFalse(decoder.isFlashToggled());
		decoder.setActiveCamera(ActiveCamera.REAR_FACING);
		assertEquals(0, cameraMgr.getOpenCameraIndex());

		// Fixed focus is accepted because setUp listed it for camera 0, the camera just switched
		// back to.
		decoder.setAutofocus(Camera.Parameters.FOCUS_MODE_FIXED);
		assertEquals(Camera.Parameters.FOCUS_MODE_FIXED, decoder.getCamera().getParameters().getFocusMode());

		Camera first = cameraMgr.getCamera();
		// Turning keepCameraInitialized off must release the open camera; turning it back on opens
		// one again.
		decoder.keepCameraInitialized(false);
		assertFalse(cameraMgr.isCameraOpen());
		assertTrue(shadowOf(first).isReleased());
		decoder.keepCameraInitialized(true);
		assertTrue(cameraMgr.isCameraOpen());

		Camera second = cameraMgr.getCamera();
		// Both calls report success, and initCameraConnection yields a new Camera object that is
		// not released.
		assertTrue(decoder.releaseCameraConnection());
		assertTrue(shadowOf(second).isReleased());
		assertTrue(decoder.initCameraConnection());
		assertNotSame(second, decoder.getCamera());
		assertFalse(shadowOf(decoder.getCamera()).isReleased());
	}

	@Test
	public void aCameraSwitchedToWhilePreviewingStartsItsPreview() throws Exception
	{
		startPreview();
		decoder.setActiveCamera(ActiveCamera.FRONT_FACING);
		// The surface is created again after the switch, and the newly opened camera must then be
		// previewing.
		TestBarcodes.createSurface((SurfaceView) component.getChildAt(0));
		assertTrue(TestBarcodes.camera(app).isPreviewing());
	}

	@Test
	public void autofocusStartsAfterTheSetNumberOfFailedFrames() throws Exception
	{
		// Set before the preview starts so the first frames already count against 3.
		decoder.setDecodesPerAFCycle(3);
		try
		{
			assertEquals(3, decoder.getDecodesPerAFCycle());
			startPreview();
			byte[] blank = TestBarcodes.nv21(TestBarcodes.blank(W, H), W, H);
			// One or two blank frames are not enough; the third failed frame must request
			// autofocus.
			TestBarcodes.camera(app).invokePreviewCallback(blank);
			assertFalse(TestBarcodes.camera(app).hasRequestedAutoFocus());
			TestBarcodes.camera(app).invokePreviewCallback(blank);
			TestBarcodes.camera(app).invokePreviewCallback(blank);
			assertTrue(TestBarcodes.camera(app).hasRequestedAutoFocus());
		}
		finally
		{
			// Put back in finally even if an assertion fails, in case the value outlives this
			// test's decoder.
			decoder.setDecodesPerAFCycle(8);
		}
	}
}
