/*
 * Drives the full-screen scan flow. scanBarcode starts an HSMCameraPreview activity,
 * openScanScreen builds it from the recorded intent and creates its surface, and frames fed
 * through the shadow camera are then decoded and delivered. Other tests check what the default
 * plugin draws for the aimer and overlay settings, the tone and torch on a decode, an embedded
 * component's plugin layer, and how listeners and disposal map to registered plugins. Every scan
 * screen built goes into screens so tearDown can end its lifecycle.
 */
package com.honeywell.camera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.hardware.Camera;
import android.os.Looper;
import android.view.SurfaceView;
import android.view.ViewGroup;

import com.google.zxing.BarcodeFormat;
import com.honeywell.TestBarcodes;
import com.honeywell.barcode.DecodeManager;
import com.honeywell.barcode.HSMDecodeComponent;
import com.honeywell.barcode.HSMDecodeResult;
import com.honeywell.barcode.HSMDecoder;
import com.honeywell.barcode.Symbology;
import com.honeywell.plugins.PluginManager;
import com.honeywell.plugins.SwiftPlugin;
import com.honeywell.plugins.decode.DecodeResultListener;
import com.honeywell.plugins.decode.DefaultDecodePlugin;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToneGenerator;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ScanScreenTest
{
	private static final int W = 640, H = 480;
	private Activity app;
	private HSMDecoder decoder;
	private final List<HSMDecodeResult[]> received = new ArrayList<>();
	/**
	 * Kept in a field so removeResultListener gets the very object that was added.
	 */
	private final DecodeResultListener listener = results -> received.add(results);
	/**
	 * Once added with addPluginMonitorEventListener, it collects the plugins PluginManager
	 * reports; the tests read its plugins list.
	 */
	private final TestBarcodes.Monitor monitor = new TestBarcodes.Monitor();
	private final List<ActivityController<?>> screens = new ArrayList<>();

	@Before
	public void setUp()
	{
		// False here, as in ScanExample, which describes this setup as a rear camera; no test here
		// switches cameras.
		TestBarcodes.addCameras(false);
		app = Robolectric.buildActivity(Activity.class).setup().get();
		decoder = HSMDecoder.getInstance(app);
		DecodeManager.getInstance(app).activate("rights-id");
		decoder.enableSymbology(Symbology.QR);
	}

	@After
	public void tearDown()
	{
		// Pauses, stops and destroys each scan screen in that order, so none stays resumed when
		// the decoder is disposed.
		for (ActivityController<?> screen : screens)
			screen.pause().stop().destroy();
		PluginManager.removePluginMonitorEventListener(monitor);
		HSMDecoder.disposeInstance();
	}

	/**
	 * Returns a 640x480 NV21 frame that is either blank or holds a QR code for "SCANNED" in the
	 * 240x240 square at (200,120), centred on the frame's middle (320,240).
	 */
	private static byte[] frame(boolean withBarcode) throws Exception
	{
		byte[] grey = TestBarcodes.blank(W, H);
		if (withBarcode)
			TestBarcodes.draw(grey, W, BarcodeFormat.QR_CODE, "SCANNED", 200, 120, 240, 240);
		return TestBarcodes.nv21(grey, W, H);
	}

	/** Opens the scan screen that scanBarcode asked for and shows its preview. */
	private HSMCameraPreview openScanScreen()
	{
		// Takes and consumes the intent scanBarcode started, so a later call returns null unless
		// another activity is started.
		Intent intent = shadowOf(app).getNextStartedActivity();
		ActivityController<HSMCameraPreview> screen = Robolectric.buildActivity(HSMCameraPreview.class, intent).setup();
		screens.add(screen);
		ViewGroup content = screen.get().findViewById(android.R.id.content);
		HSMDecodeComponent component = (HSMDecodeComponent) content.getChildAt(0);
		TestBarcodes.createSurface((SurfaceView) component.getChildAt(0));
		return screen.get();
	}

	private DefaultDecodePlugin defaultPlugin()
	{
		// Added after the default plugin already exists, so the test expects the monitor to be
		// told of earlier registrations. addResultListener must come first, because that is what
		// registers the plugin.
		PluginManager.addPluginMonitorEventListener(monitor);
		return (DefaultDecodePlugin) monitor.plugins.get(0);
	}

	private static Bitmap draw(SwiftPlugin plugin)
	{
		// Laid out at 400x600 so the drawing has a known size: (200,300) is the centre, where the
		// aimer is checked, and rows from 400 down form the bottom third.
		plugin.layout(0, 0, 400, 600);
		Bitmap bitmap = Bitmap.createBitmap(400, 600, Bitmap.Config.ARGB_8888);
		plugin.draw(new Canvas(bitmap));
		return bitmap;
	}

	/**
	 * Counts only exact colour matches from row top down; anti-aliased text edges don't match, so
	 * the tests ask only for more than 50.
	 */
	private static int count(Bitmap bitmap, int color, int top)
	{
		int n = 0;
		for (int y = top; y < bitmap.getHeight(); y++)
			for (int x = 0; x < bitmap.getWidth(); x++)
				if (bitmap.getPixel(x, y) == color)
					n++;
		return n;
	}

	@Test
	public void scanBarcodeShowsThePreviewDecodesAFrameAndCloses() throws Exception
	{
		decoder.addResultListener(listener);
		decoder.scanBarcode();
		decoder.scanBarcode();
		HSMCameraPreview screen = openScanScreen();
		assertNull("a second scan within 350 ms is dropped", shadowOf(app).getNextStartedActivity());
		assertTrue(TestBarcodes.camera(app).isPreviewing());

		TestBarcodes.camera(app).invokePreviewCallback(frame(false));
		assertTrue(received.isEmpty());
		TestBarcodes.camera(app).invokePreviewCallback(frame(true));
		assertEquals(1, received.size());
		assertEquals("SCANNED", received.get(0)[0].getBarcodeData());
		// The close is posted rather than done in the callback, so the screen finishes only once
		// the main looper runs 20 ms on.
		assertFalse(screen.isFinishing());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
		assertTrue(screen.isFinishing());

		// The plugin has finished: later frames reach no listener
		TestBarcodes.camera(app).invokePreviewCallback(frame(true));
		assertEquals(1, received.size());
	}

	@Test
	public void overlaySettingsShowInWhatTheDefaultPluginDraws() throws Exception
	{
		decoder.addResultListener(listener);
		DefaultDecodePlugin plugin = defaultPlugin();
		// With no settings, the aimer at the centre is opaque (238,49,36).
		assertEquals(Color.argb(255, 238, 49, 36), draw(plugin).getPixel(200, 300));
		decoder.setAimerColor(Color.BLUE);
		assertEquals(Color.BLUE, draw(plugin).getPixel(200, 300));
		decoder.setAimerColor(255, 0, 128);
		// The expected pixel has red 255, green 128 and blue 0 from arguments 255, 0, 128, so the
		// three-int form is read as red, blue, green. setOverlayTextColor(0, 255, 0) below
		// likewise gives blue.
		assertEquals(Color.rgb(255, 128, 0), draw(plugin).getPixel(200, 300));
		decoder.enableAimer(false);
		assertEquals(0, draw(plugin).getPixel(200, 300));

		decoder.setOverlayText("Scan now");
		decoder.setOverlayTextColor(Color.GREEN);
		assertTrue(count(draw(plugin), Color.GREEN, 400) > 50);
		decoder.setOverlayTextColor(0, 255, 0);
		assertTrue(count(draw(plugin), Color.BLUE, 400) > 50);

		// Auto contrast: black text over the bright frame of a running scan
		decoder.enableAutoContrastText(true);
		decoder.scanBarcode();
		openScanScreen();
		TestBarcodes.camera(app).invokePreviewCallback(frame(false));
		// Once a frame has been seen, none of the blue text set earlier remains; it is drawn in
		// black instead.
		assertEquals(0, count(draw(plugin), Color.BLUE, 400));
		assertTrue(count(draw(plugin), Color.BLACK, 400) > 50);
	}

	@Test
	public void soundAndFlashFireOnADecode() throws Exception
	{
		decoder.addResultListener(listener);
		decoder.scanBarcode();
		openScanScreen();
		// Lists torch for the camera the scan screen opened and stores it with setParameters, so
		// flash on decode has a mode to use.
		Camera camera = CameraManager.getInstance(app).getCamera();
		Camera.Parameters params = camera.getParameters();
		params.set("flash-mode-values", "off,on,torch");
		camera.setParameters(params);

		decoder.enableFlashOnDecode(true);
		assertTrue(decoder.isFlashOnDecodeEnabled());
		// ShadowToneGenerator keeps played tones in a list, so the count before the decode serves
		// as the baseline.
		int tones = ShadowToneGenerator.getPlayedTones().size();
		TestBarcodes.camera(app).invokePreviewCallback(frame(true));
		// One decode plays one tone and sets torch; after 200 ms of the main looper the flash is
		// off again.
		assertEquals(tones + 1, ShadowToneGenerator.getPlayedTones().size());
		assertEquals(Camera.Parameters.FLASH_MODE_TORCH, camera.getParameters().getFlashMode());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
		assertEquals(Camera.Parameters.FLASH_MODE_OFF, camera.getParameters().getFlashMode());

		decoder.enableSound(false);
		decoder.enableFlashOnDecode(false);
		assertFalse(decoder.isFlashOnDecodeEnabled());
		// Waits past the 350 ms in which a repeated scanBarcode is dropped, so the second scan
		// opens a new screen.
		Thread.sleep(360);
		decoder.scanBarcode();
		openScanScreen();
		TestBarcodes.camera(app).invokePreviewCallback(frame(true));
		// The second decode still reaches the listener, but with sound and flash on decode off, no
		// tone is added and the flash stays off.
		assertEquals(2, received.size());
		assertEquals(tones + 1, ShadowToneGenerator.getPlayedTones().size());
		assertEquals(Camera.Parameters.FLASH_MODE_OFF, camera.getParameters().getFlashMode());
	}

	@Test
	public void anEmbeddedComponentShowsRegisteredPluginsAndScansOnDemand()
	{
		// Uses the constructor that takes an attribute set, as used when the view comes from a
		// layout. Children 0 and 1 are the preview surface and the plugin layer.
		HSMDecodeComponent component = new HSMDecodeComponent(app, Robolectric.buildAttributeSet().build());
		app.setContentView(component);
		SurfaceView preview = (SurfaceView) component.getChildAt(0);
		ViewGroup pluginLayer = (ViewGroup) component.getChildAt(1);
		TestBarcodes.createSurface(preview);
		assertTrue(TestBarcodes.camera(app).isPreviewing());

		SwiftPlugin plugin = new SwiftPlugin(app);
		decoder.registerPlugin(plugin);
		assertSame(plugin, pluginLayer.getChildAt(0));
		decoder.unRegisterPlugin(plugin);
		assertEquals(0, pluginLayer.getChildCount());

		component.enableScanning(false);
		assertFalse(TestBarcodes.camera(app).isPreviewing());
		component.enableScanning(true);
		assertTrue(TestBarcodes.camera(app).isPreviewing());
		// Disposed here because this component is not in screens and tearDown never reaches it.
		component.dispose();
	}

	@Test
	public void listenersRegisterTheDefaultPluginAndDisposeReleasesEverything() throws Exception
	{
		PluginManager.addPluginMonitorEventListener(monitor);
		decoder.addResultListener(listener);
		DecodeResultListener second = results -> {};
		decoder.addResultListener(second);
		// Two listeners share one default plugin, which is unregistered only when the last
		// listener is removed.
		assertEquals(1, monitor.plugins.size());
		decoder.removeResultListener(listener);
		assertEquals(1, monitor.plugins.size());
		decoder.removeResultListener(second);
		assertTrue(monitor.plugins.isEmpty());

		decoder.addResultListener(listener);
		decoder.scanBarcode();
		openScanScreen();
		// With decoding disabled, a frame holding a barcode reaches no listener.
		decoder.enableDecoding(false);
		assertFalse(decoder.isDecodingEnabled());
		TestBarcodes.camera(app).invokePreviewCallback(frame(true));
		assertTrue(received.isEmpty());

		Camera camera = CameraManager.getInstance(app).getCamera();
		// Disposal unregisters every plugin and releases the camera. The next getInstance is a new
		// decoder with decoding enabled again.
		HSMDecoder.disposeInstance();
		assertTrue(monitor.plugins.isEmpty());
		assertTrue(shadowOf(camera).isReleased());
		HSMDecoder fresh = HSMDecoder.getInstance(app);
		assertNotSame(decoder, fresh);
		assertTrue(fresh.isDecodingEnabled());
	}
}
