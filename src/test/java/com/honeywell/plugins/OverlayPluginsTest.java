/*
 * Tests the windowing, panoramic and augmented-reality plugins. Each is registered by show over an
 * HSMDecodeComponent and laid out as a 480x640 portrait view, while camera frames are 640x480.
 * frame draws a QR code and a Code 128 into a grey frame and feeds it through the preview
 * callback. draw renders a plugin onto a RecordingCanvas, which records text and counts bitmaps
 * instead of keeping pixels. Every test must call show, because tearDown disposes component
 * unconditionally.
 */
package com.honeywell.plugins;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.media.AudioManager;
import android.os.Bundle;
import android.speech.RecognitionListener;
import android.speech.RecognitionService;
import android.speech.SpeechRecognizer;
import android.view.MotionEvent;
import android.view.SurfaceView;

import com.google.zxing.BarcodeFormat;
import com.honeywell.TestBarcodes;
import com.honeywell.barcode.ActiveCamera;
import com.honeywell.barcode.BarcodeBounds;
import com.honeywell.barcode.DecodeManager;
import com.honeywell.barcode.HSMDecodeComponent;
import com.honeywell.barcode.HSMDecodeResult;
import com.honeywell.barcode.HSMDecoder;
import com.honeywell.barcode.Symbology;
import com.honeywell.barcode.WindowMode;
import com.honeywell.plugins.ar.AugmentedRealityPlugin;
import com.honeywell.plugins.decode.DecodeResultListener;
import com.honeywell.plugins.decode.PanoramicDecodePlugin;
import com.honeywell.plugins.decode.WindowingPlugin;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSpeechRecognizer;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class OverlayPluginsTest
{
	private static final int W = 640, H = 480;
	private Activity app;
	private HSMDecoder decoder;
	private HSMDecodeComponent component;
	private final List<HSMDecodeResult[]> received = new ArrayList<>();
	private final DecodeResultListener listener = results -> received.add(results);
	private int mutes, unmutes;

	/** Records the text and bitmaps a plugin draws. */
	private static class RecordingCanvas extends Canvas
	{
		/**
		 * Only drawText(String, float, float, Paint) and drawBitmap(Bitmap, float, float, Paint)
		 * are recorded; other drawing calls still paint the backing bitmap unseen.
		 */
		final List<String> texts = new ArrayList<>();
		int bitmaps = 0;

		/**
		 * The backing bitmap matches the 480x640 layout that show gives plugins.
		 */
		RecordingCanvas() { super(Bitmap.createBitmap(480, 640, Bitmap.Config.ARGB_8888)); }

		@Override
		public void drawText(String text, float x, float y, Paint paint) { texts.add(text); }

		@Override
		public void drawBitmap(Bitmap bitmap, float left, float top, Paint paint) { bitmaps++; }
	}

	@Before
	public void setUp()
	{
		TestBarcodes.addCameras(true);
		app = Robolectric.buildActivity(Activity.class).setup().get();
		decoder = HSMDecoder.getInstance(app);
		DecodeManager.getInstance(app).activate("rights-id");
		// Both symbologies are enabled, since one frame can hold a QR code and a Code 128 at once.
		decoder.enableSymbology(new int[]{Symbology.QR, Symbology.CODE128});
	}

	@After
	public void tearDown()
	{
		component.dispose();
		HSMDecoder.disposeInstance();
	}

	/** The app's preview with the plugin registered over it, laid out on a 480x640 view. */
	private <T extends SwiftPlugin> T show(T plugin)
	{
		// The component is shown and its surface created before the plugin is registered. The
		// 480x640 layout fixes the view coordinates that the touch and window assertions use.
		component = new HSMDecodeComponent(app);
		app.setContentView(component);
		TestBarcodes.createSurface((SurfaceView) component.getChildAt(0));
		decoder.registerPlugin(plugin);
		plugin.layout(0, 0, 480, 640);
		return plugin;
	}

	private RecordingCanvas draw(SwiftPlugin plugin)
	{
		RecordingCanvas canvas = new RecordingCanvas();
		plugin.draw(canvas);
		return canvas;
	}

	/** Feeds a camera frame holding a QR code at (40, 100) and, if asked, a Code 128 at (330, 40). */
	private void frame(String qr, String code128) throws Exception
	{
		// The QR code covers x 40-240 and y 100-300, centred on (140,200). The Code 128 covers x
		// 330-610 and y 40-140, so the two never overlap.
		byte[] grey = TestBarcodes.blank(W, H);
		if (qr != null)
			TestBarcodes.draw(grey, W, BarcodeFormat.QR_CODE, qr, 40, 100, 200, 200);
		if (code128 != null)
			TestBarcodes.draw(grey, W, BarcodeFormat.CODE_128, code128, 330, 40, 280, 100);
		TestBarcodes.camera(app).invokePreviewCallback(TestBarcodes.nv21(grey, W, H));
	}

	/** The app, with an audio manager that counts the requests to mute and unmute the system stream. */
	private Context countingMutes()
	{
		// setStreamMute only counts calls and never reaches the real audio service.
		AudioManager audio = new AudioManager(app)
		{
			@Override
			public void setStreamMute(int stream, boolean mute)
			{
				if (mute)
					mutes++;
				else
					unmutes++;
			}
		};
		// Hands out the counting AudioManager for AUDIO_SERVICE and leaves every other service to
		// app; the speech test passes this context to the plugin.
		return new ContextWrapper(app)
		{
			@Override
			public Object getSystemService(String name)
			{
				return Context.AUDIO_SERVICE.equals(name) ? audio : super.getSystemService(name);
			}
		};
	}

	private static MotionEvent touch(float x, float y)
	{
		return MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0);
	}

	@Test
	public void windowingPluginDecodesOnlyItsWindowAndMovesItOnTouch() throws Exception
	{
		WindowingPlugin plugin = new WindowingPlugin(app);
		plugin.setWindowMode(WindowMode.WINDOWING);
		plugin.addResultListener(listener);
		show(plugin);
		draw(plugin);
		// The centred half of the 480x640 view is the middle half of the 640x480 image
		assertArrayEquals(new int[]{25, 75, 25, 75}, decoder.getWindow());
		assertEquals(WindowMode.WINDOWING, decoder.getWindowMode());

		// Touching 40 px right of the view centre (240,320) moves the second pair from 25-75 to
		// 16-66, keeping its width of 50.
		plugin.onTouchEvent(touch(280, 320));
		assertArrayEquals(new int[]{25, 75, 16, 66}, decoder.getWindow());
		plugin.onTouchEvent(touch(170, 170));
		assertArrayEquals(new int[]{26, 75, 16, 64}, decoder.getWindow());
		// Two pointers, ids 0 and 1, at (180,20) and (480,300), arrive as one ACTION_POINTER_DOWN,
		// and the window becomes {3,46,0,62}.
		MotionEvent.PointerCoords[] fingers = {new MotionEvent.PointerCoords(), new MotionEvent.PointerCoords()};
		MotionEvent.PointerProperties[] ids = {new MotionEvent.PointerProperties(), new MotionEvent.PointerProperties()};
		fingers[0].x = 180; fingers[0].y = 20; fingers[1].x = 480; fingers[1].y = 300;
		ids[1].id = 1;
		plugin.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_POINTER_DOWN, 2, ids, fingers, 0, 0, 1, 1, 0, 0, 0, 0));
		assertArrayEquals(new int[]{3, 46, 0, 62}, decoder.getWindow());

		// The Code 128 alone lies outside the window, so nothing is delivered; adding the QR code
		// inside gives exactly one result, "INSIDE".
		frame(null, "OUTSIDE");
		assertTrue(received.isEmpty());
		frame("INSIDE", "OUTSIDE");
		assertEquals(1, received.size());
		assertEquals("INSIDE", received.get(0)[0].getBarcodeData());
		BarcodeBounds bounds = received.get(0)[0].getBarcodeBounds();
		// Bounds are in full-frame coordinates, not relative to the window: top-left x falls in
		// 40-79 and bottom-right y in 261-300, inside the drawn QR area.
		assertTrue(bounds.getTopLeft().x >= 40 && bounds.getTopLeft().x < 80);
		assertTrue(bounds.getBottomRight().y > 260 && bounds.getBottomRight().y <= 300);

		// Unregistering the plugin turns window mode back off.
		decoder.unRegisterPlugin(plugin);
		assertEquals(WindowMode.OFF, decoder.getWindowMode());
	}

	@Test
	public void panoramicPluginCollectsDifferentBarcodesUntilItHasEnough() throws Exception
	{
		List<HSMDecodeResult[]> results = new ArrayList<>();
		List<Bitmap[]> images = new ArrayList<>();
		PanoramicDecodePlugin plugin = show(new PanoramicDecodePlugin(app, 2));
		plugin.addResultListener((com.honeywell.plugins.decode.PanoramicDecodeResultListener) (r, i) -> {
			results.add(r);
			images.add(i);
		});

		frame("FIRST", null);
		// A barcode seen again does not count twice: after two frames of FIRST only "1/2" is drawn
		// and nothing is delivered.
		frame("FIRST", null);
		assertTrue(draw(plugin).texts.contains("1/2"));
		assertTrue(results.isEmpty());
		// The frame adding SECOND completes the set of 2. One delivery then holds both results in
		// the order first seen, with one image per barcode.
		frame("FIRST", "SECOND");
		RecordingCanvas canvas = draw(plugin);
		assertTrue(canvas.texts.contains("1/2"));
		assertTrue(canvas.texts.contains("2/2"));
		assertEquals(1, results.size());
		assertEquals("FIRST", results.get(0)[0].getBarcodeData());
		assertEquals("SECOND", results.get(0)[1].getBarcodeData());
		assertEquals(2, images.get(0).length);
		// The Code 128 image is wider than tall, like its 280x100 drawn area.
		assertTrue(images.get(0)[1].getWidth() > images.get(0)[1].getHeight());
	}

	@Test
	public void augmentedRealityPluginHandsOnTheTouchedBarcode() throws Exception
	{
		// The front camera's image is mirrored, which the touch coordinates below account for.
		decoder.setActiveCamera(ActiveCamera.FRONT_FACING);
		AugmentedRealityPlugin plugin = show(new AugmentedRealityPlugin(app, false));
		plugin.addResultListener(listener);
		frame("LEFT", "RIGHT");
		RecordingCanvas canvas = draw(plugin);
		// Each barcode gets a number label; without speech one bitmap is drawn, while the speech
		// test sees two.
		assertTrue(canvas.texts.contains("1") && canvas.texts.contains("2"));
		assertEquals(1, canvas.bitmaps);

		// The QR code's centre (140, 200) in the mirrored front image lies at (280, 500) on the view
		int[] location = new int[2];
		plugin.getLocationInWindow(location);
		// Touches are shifted by the plugin's position in the window. (280,140) lies on no
		// barcode, so nothing is delivered.
		plugin.onTouchEvent(touch(280 + location[0], 140 + location[1]));
		assertTrue(received.isEmpty());
		plugin.onTouchEvent(touch(280 + location[0], 500 + location[1]));
		assertEquals(1, received.size());
		assertEquals("LEFT", received.get(0)[0].getBarcodeData());
	}

	@Test
	public void augmentedRealityPluginSelectsASpokenFrameNumber() throws Exception
	{
		// Registers a service answering RecognitionService.SERVICE_INTERFACE, so a speech
		// recognizer is available to the plugin.
		ComponentName recognizerService = new ComponentName("com.example.speech", "com.example.speech.Recognizer");
		shadowOf(app.getPackageManager()).addServiceIfNotPresent(recognizerService);
		shadowOf(app.getPackageManager()).addIntentFilterForService(recognizerService, new IntentFilter(RecognitionService.SERVICE_INTERFACE));
		AugmentedRealityPlugin plugin = show(new AugmentedRealityPlugin(countingMutes(), true));
		plugin.addResultListener(listener);
		frame("LEFT", "RIGHT");
		assertEquals(2, draw(plugin).bitmaps);

		SpeechRecognizer recognizer = ShadowSpeechRecognizer.getLatestSpeechRecognizer();
		// A non-null last intent shows that the plugin has started listening.
		assertNotNull(shadowOf(recognizer).getLastRecognizerIntent());
		// The listener is read from the private fields ears and recognitionListener and called
		// directly, so renaming either field breaks this test.
		Object ears = ReflectionHelpers.getField(plugin, "ears");
		((RecognitionListener) ReflectionHelpers.getField(ears, "recognitionListener")).onBeginningOfSpeech();
		// "Speech detected..." is drawn from the beginning of speech until its end.
		assertTrue(draw(plugin).texts.contains("Speech detected..."));
		shadowOf(recognizer).triggerOnEndOfSpeech();
		assertTrue(!draw(plugin).texts.contains("Speech detected..."));

		Bundle heard = new Bundle();
		heard.putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION, new ArrayList<>(List.of("two", "2")));
		// After hearing "two" and "2", the plugin speaks back "2" and hands on only RIGHT, the
		// Code 128.
		shadowOf(recognizer).triggerOnResults(heard);
		assertEquals("2", shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).getLastSpokenText());
		assertEquals(1, received.size());
		assertEquals("RIGHT", received.get(0)[0].getBarcodeData());

		// Listening restarts after each result or error, and the one unmute at the stop undoes the one mute
		shadowOf(recognizer).triggerOnError(SpeechRecognizer.ERROR_NO_MATCH);
		PluginManager.stopPlugins();
		assertEquals(1, mutes);
		assertEquals(1, unmutes);
		// With speech disabled, a restarted plugin does not listen
		plugin.enableSpeech(false);
		// Restarting with speech disabled requests no further mute.
		PluginManager.startPlugins();
		assertEquals(1, mutes);
	}
}
