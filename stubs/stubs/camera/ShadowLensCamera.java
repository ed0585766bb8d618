/*
 * Stand-in for the device camera's picture taking, used under Robolectric. Robolectric's
 * ShadowCamera is the camera; its takePicture hands the JPEG callback an empty array, so this
 * shadow hands on the JPEG that the run put in front of the lens instead (empty when none) and,
 * as a device does, stops the preview once the picture is taken.
 */
package stubs.camera;

import android.hardware.Camera;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.annotation.Resetter;
import org.robolectric.shadows.ShadowCamera;

@Implements(Camera.class)
public class ShadowLensCamera extends ShadowCamera
{
	private static byte[] pictureInFrontOfLens = new byte[0];

	@RealObject
	private Camera camera;

	/** The JPEG the next takePicture hands on. */
	public static void setPictureInFrontOfLens(byte[] jpeg)
	{
		pictureInFrontOfLens = jpeg == null ? new byte[0] : jpeg;
	}

	@Implementation
	@Override
	protected void takePicture(Camera.ShutterCallback shutter, Camera.PictureCallback raw, Camera.PictureCallback jpeg)
	{
		// Every callback runs before this returns, on the calling thread, whereas the real Camera
		// delivers them later through its event handler.
		stopPreview();
		if (shutter != null)
			shutter.onShutter();
		if (raw != null)
			raw.onPictureTaken(new byte[0], camera);
		if (jpeg != null)
			jpeg.onPictureTaken(pictureInFrontOfLens, camera);
	}

	@Resetter
	public static void reset()
	{
		pictureInFrontOfLens = new byte[0];
	}
}
