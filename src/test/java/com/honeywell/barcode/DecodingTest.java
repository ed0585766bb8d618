/*
 * Checks HSMDecoder and DecodeManager end to end on synthetic images. Each test starts with one
 * rear camera, an activate call, and QR plus Code 128 enabled. tearDown disposes the decoder
 * singleton so that settings do not leak into the next test. The tests cover decoded data and
 * bounds, disabled decoding, bundled assets, activation failures, version strings, symbology
 * switches, settings read back, and both window modes.
 */
package com.honeywell.barcode;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.robolectric.RuntimeEnvironment;

import com.google.zxing.BarcodeFormat;
import com.honeywell.TestBarcodes;
import com.honeywell.test.TestImages;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DecodingTest
{
	/**
	 * At 640 by 480, each window percent is 6.4 pixels across and 4.8 pixels down.
	 */
	private static final int W = 640, H = 480;
	private Context context;
	private HSMDecoder decoder;

	@Before
	public void setUp()
	{
		context = RuntimeEnvironment.getApplication();
		TestBarcodes.addCameras(false);
		decoder = HSMDecoder.getInstance(context);
		DecodeManager.getInstance(context).activate("rights-id");
		decoder.enableSymbology(new int[]{Symbology.QR, Symbology.CODE128});
	}

	@After
	public void tearDown()
	{
		HSMDecoder.disposeInstance();
	}

	/** A QR code left, a Code 128 barcode right. */
	private static byte[] twoCodes() throws Exception
	{
		// The QR code covers x 40 to 240 and y 100 to 300; the Code 128 barcode covers x 300 to
		// 600 and y 150 to 270.
		byte[] image = TestBarcodes.blank(W, H);
		TestBarcodes.draw(image, W, BarcodeFormat.QR_CODE, "QR-PAYLOAD", 40, 100, 200, 200);
		TestBarcodes.draw(image, W, BarcodeFormat.CODE_128, "C128-42", 300, 150, 300, 120);
		return image;
	}

	private static HSMDecodeResult find(HSMDecodeResult[] results, String symbology)
	{
		for (HSMDecodeResult r : results)
			if (r.getSymbology().equals(symbology))
				return r;
		// Fails the test, rather than returning null, when no result has that symbology name.
		throw new AssertionError("no " + symbology);
	}

	private static void assertEncloses(BarcodeBounds b, int left, int top, int right, int bottom)
	{
		assertTrue(b.getTopLeft().x >= left && b.getTopLeft().y >= top);
		assertTrue(b.getBottomRight().x <= right && b.getBottomRight().y <= bottom);
		// Besides lying inside the drawn box, the bounds must span more than half of it, e.g. more
		// than 100 pixels across the 200-pixel QR code.
		assertTrue(b.getBottomRight().x - b.getTopLeft().x > (right - left) / 2);
		assertTrue(b.getBottomRight().y - b.getTopLeft().y > (bottom - top) / 2);
	}

	@Test
	public void decodeImageGivesEachBarcodeWithItsDataSymbologyAndBounds() throws Exception
	{
		HSMDecodeResult[] results = decoder.decodeImage(twoCodes(), W, H);
		assertEquals(2, results.length);

		HSMDecodeResult qr = find(results, "QR Code");
		assertEquals("QR-PAYLOAD", qr.getBarcodeData());
		assertArrayEquals("QR-PAYLOAD".getBytes(), qr.getBarcodeDataBytes());
		// 10 is the length of QR-PAYLOAD.
		assertEquals(10, (int) qr.getBarcodeDataLength());
		assertEquals(Symbology.QR, (long) qr.getSymbologyId());
		assertEquals('Q', qr.getAIMCodeLetter());
		assertEncloses(qr.getBarcodeBounds(), 40, 100, 240, 300);
		assertEquals(W, qr.getBarcodeBounds().getOriginalImageWidth());

		HSMDecodeResult code128 = find(results, "Code 128");
		assertEquals("C128-42", code128.getBarcodeData());
		assertEquals(Symbology.CODE128, (long) code128.getSymbologyId());
		assertEquals('C', code128.getAIMCodeLetter());
		assertEncloses(code128.getBarcodeBounds(), 300, 150, 600, 270);

		// A blank image gives an empty array, not null.
		assertEquals(0, decoder.decodeImage(TestBarcodes.blank(W, H), W, H).length);
	}

	@Test
	public void nothingIsDecodedWithoutADecoderOrWhileDecodingIsDisabled() throws Exception
	{
		decoder.enableDecoding(false);
		assertFalse(decoder.isDecodingEnabled());
		assertEquals(0, decoder.decodeImage(twoCodes(), W, H).length);
		decoder.enableDecoding(true);

		// After destroyInstance, getInstance builds a new manager that this test never activates,
		// and that manager decodes nothing.
		DecodeManager.destroyInstance();
		assertEquals(0, DecodeManager.getInstance(context).decode(twoCodes(), W, H).length);
	}

	@Test
	public void imageTestDecodesABundledAsset()
	{
		HSMDecodeResult[] results = TestImages.imageTest(context, "sample.png");
		assertEquals(1, results.length);
		assertEquals("HSM-SAMPLE-0123456789", results[0].getBarcodeData());
		// A missing asset gives null instead of an empty result.
		assertNull(TestImages.imageTest(context, "missing.png"));
	}

	@Test
	public void everyActivationIsRefused()
	{
		DecodeManager manager = DecodeManager.getInstance(context);
		// Every activation and deactivation path returns something other than 1, and the last
		// error text names what was passed in: the rights id, the device model or the server
		// address.
		assertNotEquals(1, manager.activate("rights-id"));
		assertTrue(manager.GetLastLMErrorString().contains("rights-id"));
		assertTrue(manager.GetLastLMErrorString().contains(android.os.Build.MODEL));
		assertNotEquals(1, manager.activateWithLocalFile("rights-id", new byte[]{1, 2}));
		assertNotEquals(1, manager.activateWithLocalServer("rights-id", "http://localhost:8080", new byte[0]));
		assertTrue(manager.GetLastLMErrorString().contains("http://localhost:8080"));
		assertNotEquals(1, manager.deactivate("rights-id"));
		assertNotEquals(1, manager.deactivateLocal("rights-id", "http://localhost:8080", new byte[0]));
		assertFalse(manager.GetLastLMErrorString().isEmpty());
		assertFalse(manager.isActivated());
		// A null rights id returns 0.
		assertEquals(0, manager.activate(null));
	}

	@Test
	public void versionsNameTheDecoderAndTheApi()
	{
		String version = decoder.getDecoderVersion();
		assertTrue(version.contains("stand-in"));
		assertTrue(version.contains("Decoder inactive\r\n"));
		assertTrue(version.contains("LM Version: "));
		assertEquals("5.1.2", HSMDecoder.getAPIVersion());
	}

	@Test
	public void symbologiesSwitchOnAndOff() throws Exception
	{
		assertTrue(decoder.isSymbologyEnabled(Symbology.QR));
		assertEquals(15, decoder.getDecoderProperty(Symbology.QR));
		decoder.disableSymbology(Symbology.QR);
		assertFalse(decoder.isSymbologyEnabled(Symbology.QR));
		HSMDecodeResult[] results = decoder.decodeImage(twoCodes(), W, H);
		assertEquals(1, results.length);
		assertEquals("Code 128", results[0].getSymbology());

		decoder.disableSymbology(new int[]{Symbology.CODE128});
		assertEquals(0, decoder.decodeImage(twoCodes(), W, H).length);
		assertTrue(decoder.enableSymbology(Symbology.QR));
		// Re-enabling QR after both symbologies were off brings back exactly one result.
		assertEquals(1, decoder.decodeImage(twoCodes(), W, H).length);

		// Postal groups share one property that holds the group number
		assertTrue(decoder.enableSymbology(Symbology.POSTAL_GROUP_7));
		assertEquals(7, decoder.getDecoderProperty(437321729));
		assertTrue(decoder.isSymbologyEnabled(Symbology.POSTAL_GROUP_7));
		assertFalse(decoder.isSymbologyEnabled(Symbology.POSTAL_GROUP_9));
		// Disabling group 3 while group 7 is on still clears the shared property, so disabling any
		// postal group turns off whichever group is enabled.
		decoder.disableSymbology(Symbology.POSTAL_GROUP_3);
		assertEquals(0, decoder.getDecoderProperty(437321729));
		assertFalse(decoder.isSymbologyEnabled(Symbology.POSTAL_GROUP_7));
	}

	@Test
	public void decoderSettingsReadBack()
	{
		assertEquals(WindowMode.OFF, decoder.getWindowMode());
		// The window reads as left, right, top and bottom in percent of the image, and the default
		// covers all of it.
		assertArrayEquals(new int[]{0, 100, 0, 100}, decoder.getWindow());
		decoder.setWindowMode(WindowMode.WINDOWING);
		assertEquals(WindowMode.WINDOWING, decoder.getWindowMode());
		decoder.setWindow(10, 60, 20, 70);
		assertArrayEquals(new int[]{10, 60, 20, 70}, decoder.getWindow());
		// setDecoderProperty returns 1 here, and the id reads back the value written.
		assertEquals(1, decoder.setDecoderProperty(1234, 56));
		assertEquals(56, decoder.getDecoderProperty(1234));

		DecodeManager manager = DecodeManager.getInstance(context);
		decoder.setOCRUserTemplate(new byte[]{'A', 'B', 0});
		// The template's trailing 0 byte ends the string, so the property reads AB.
		assertEquals("AB", manager.GetStringProperty(-1711091710));
		decoder.setOCRActiveTemplate(4);
		assertEquals(4, decoder.getDecoderProperty(453169155));
	}

	@Test
	public void centeringReportsOnlyBarcodesTouchingTheWindow() throws Exception
	{
		decoder.setWindowMode(WindowMode.CENTERING);
		// The window spans x 0 to 256 over the full height: the QR code at x 40 to 240 lies within
		// it, and the Code 128 barcode, starting at x 300, does not.
		decoder.setWindow(0, 40, 0, 100);
		HSMDecodeResult[] results = decoder.decodeImage(twoCodes(), W, H);
		assertEquals(1, results.length);
		assertEquals("QR Code", results[0].getSymbology());
	}

	@Test
	public void windowingDecodesOnlyTheWindowWithBoundsRelativeToIt() throws Exception
	{
		decoder.setWindowMode(WindowMode.WINDOWING);
		// 40 percent of 640 and 20 percent of 480 place the window at x 256 to 640 and y 96 to
		// 384, an area that holds only the Code 128 barcode.
		decoder.setWindow(40, 100, 20, 80);
		HSMDecodeResult[] results = decoder.decodeImage(twoCodes(), W, H);
		assertEquals(1, results.length);
		assertEquals("Code 128", results[0].getSymbology());
		// The window starts at x 256, y 96
		assertEncloses(results[0].getBarcodeBounds(), 300 - 256, 150 - 96, 600 - 256, 270 - 96);
	}
}
