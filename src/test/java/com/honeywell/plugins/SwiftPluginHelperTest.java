/*
 * Checks SwiftPluginHelper's mapping of a point in a 640x480 camera image to the view at each
 * display rotation, with and without front-camera mirroring. It also checks that
 * convertScreenToImage undoes the rear-camera mapping, and that drawables load by resource name.
 * toView sizes the view from the rotation, so every case uses the shape the screen has in that
 * orientation.
 */
package com.honeywell.plugins;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Context;
import android.graphics.Point;
import android.view.Surface;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SwiftPluginHelperTest
{
	// A 640x480 image shown on a 480x640 view (portrait) or a 640x480 view (landscape)
	private static final Point TOP_LEFT_AREA = new Point(64, 48);

	private static Point toView(int rotation, boolean front)
	{
		// ROTATION_0 and ROTATION_180 are portrait, giving a 480-wide by 640-tall view; the other
		// two give 640 by 480.
		boolean portrait = rotation == Surface.ROTATION_0 || rotation == Surface.ROTATION_180;
		return SwiftPluginHelper.imgCoordToViewCoord(TOP_LEFT_AREA, portrait ? 480 : 640, portrait ? 640 : 480, 640, 480, rotation, front);
	}

	@Test
	public void imagePointsTurnWithTheScreenAndMirrorForTheFrontCamera()
	{
		// At ROTATION_0 the rear image is turned a quarter turn: image (64,48) lands at x = 480 -
		// 48 = 432, y = 64.
		assertEquals(new Point(432, 64), toView(Surface.ROTATION_0, false));
		// At ROTATION_90 image and view share their shape and orientation, so the point is
		// unchanged.
		assertEquals(new Point(64, 48), toView(Surface.ROTATION_90, false));
		// ROTATION_180 gives x = 48, y = 640 - 64 = 576; ROTATION_270 gives x = 640 - 64 = 576, y
		// = 480 - 48 = 432.
		assertEquals(new Point(48, 576), toView(Surface.ROTATION_180, false));
		assertEquals(new Point(576, 432), toView(Surface.ROTATION_270, false));
		// Mirroring for the front camera flips the y of the rotated point, 64 becoming 640 - 64 =
		// 576; at ROTATION_90 it flips x instead, giving 576 and 48.
		assertEquals(new Point(432, 576), toView(Surface.ROTATION_0, true));
		assertEquals(new Point(576, 48), toView(Surface.ROTATION_90, true));
		// The overload without the front flag must give the rear-camera result.
		assertEquals(toView(Surface.ROTATION_0, false), SwiftPluginHelper.imgCoordToViewCoord(TOP_LEFT_AREA, 480, 640, 640, 480, Surface.ROTATION_0));
	}

	@Test
	public void screenPointsMapBackToTheRearImage()
	{
		for (int rotation : new int[]{Surface.ROTATION_0, Surface.ROTATION_90, Surface.ROTATION_180, Surface.ROTATION_270})
		{
			boolean portrait = rotation == Surface.ROTATION_0 || rotation == Surface.ROTATION_180;
			Point view = toView(rotation, false);
			// Only the rear camera is checked, since convertScreenToImage takes no mirroring flag.
			assertEquals(TOP_LEFT_AREA, SwiftPluginHelper.convertScreenToImage(view, portrait ? 480 : 640, portrait ? 640 : 480, 640, 480, rotation));
		}
	}

	@Test
	public void drawablesLoadByNameAndAMissingOneIsNull()
	{
		Context context = RuntimeEnvironment.getApplication();
		// hsm_touch is expected to be 64 pixels wide and hsm_speak 64 pixels tall.
		assertEquals(64, SwiftPluginHelper.loadImageFromResourceDrawable(context, "hsm_touch").getWidth());
		assertEquals(64, SwiftPluginHelper.loadImageFromResourceDrawable(context, "hsm_speak").getHeight());
		// An unknown name gives null rather than throwing.
		assertNull(SwiftPluginHelper.loadImageFromResourceDrawable(context, "hsm_missing"));
	}
}
