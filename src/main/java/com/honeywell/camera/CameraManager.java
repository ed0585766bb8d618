package com.honeywell.camera;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.ImageFormat;
import android.graphics.Point;
import android.graphics.Rect;
import android.hardware.Camera;
import android.os.Build;
import android.view.Display;
import android.view.Surface;
import android.view.WindowManager;
import android.widget.Toast;

import com.honeywell.barcode.DecodeManager;
import com.honeywell.barcode.HSMDecodeResult;
import com.honeywell.misc.HSMLog;
import com.honeywell.plugins.PluginManager;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Class used to manage the lifecycle of the Camera resources.
 * 
 */
public class CameraManager
{
    // Singleton
    private static CameraManager instance = null;

    /*
     * Static variables
     */
    private static int DECODES_PER_AF = 8;    
    
    /*
     * Data Members
     */
    // The application context
    private Context appContext;
        
    // Flag specifying whether or not the front-facing camera should be used (if available)
    private Boolean useFrontFacingCamera = false;
    
    // Flag specifying whether or not the camera is currently open
    private Boolean isCameraOpen = false;
    
    // Flag specifying whether or not the camera flash is currently enabled
    private Boolean isFlashEnabled = false;
        
    // Contains the last frame of data captured
    private byte[] baLastImage = null;
    
    // The index of the currently-open camera
    private int openCameraIndex = -1;
    
    // The dimensions of the last image captured
    private int lastImageWidth, lastImageHeight;
    
    // The index of the front and rear facing cameras
    private int rearFacingCameraIndex = -1;
    private int frontFacingCameraIndex = -1;
    
    // The camera object
    private Camera camera;        
    
    // Used by the camera auto-focus
    private int iDecAttempt = 1;
    
    // The barcode decode manager
    private DecodeManager decodeMgr = null;
    
    public boolean keepCameraInitialized = true;
        
    public boolean isAutoFocusSupported = false;
    
    private boolean isCameraDefaulted = false;
    
    private boolean isPreviewing = false;
    
    // Large enough for one 1920x1080 NV21 frame
    public byte[] previewBuffer = new byte[3110400];

	/**
	 * GetInstance for the singleton pattern.
	 */
	public static CameraManager getInstance(Context oContext)
	{
		// The instance is created on first use, and the context from that first call is kept.
		// Contexts passed on later calls are ignored.
		if( instance == null )
		{
			// The constructor opens the camera. Because of the retry loop in openCamera, this call
			// can block for about ten seconds while the camera stays busy.
			instance = new CameraManager(oContext);
		}
		
		return instance;
	}
	
	public static void destroyInstance()
	{
	    HSMLog.trace();
	
		if( instance != null )
		{
		    instance.closeCamera();
			// The camera is released before the reference is dropped. The next getInstance builds
			// a new manager, which opens the camera and applies the default settings again.
			instance = null;
		}
	}
	
	private CameraManager(Context oContext)
	{
	    HSMLog.trace();
	    
        appContext = oContext;
        decodeMgr = DecodeManager.getInstance(oContext);
        
        openCamera();
	}
	
	public Boolean isCameraOpen()
	{
	    return isCameraOpen;
	}
	
	public int getOpenCameraIndex()
	{
		return openCameraIndex;
	}

	public Camera getCamera()
	{
	    return camera;
	}
			
	/**
	 * Method used to set the number of times the DecodeManager object will fail
	 * in a row before the camera autofocus is called again.
	 * 
	 * @param iAttemptsPerAFCycle
	 * 		The number of times the DecodeManager object will fail in a row before the camera autofocus is called again.
	 */
	public void setDecoderAttemptsPerAFCycle(int iAttemptsPerAFCycle)
	{
		// Negative values are ignored. The value is static, so it applies to every instance. With
		// 0 or 1, every failed frame starts an autofocus, even while decoding is disabled.
		if( iAttemptsPerAFCycle >= 0 )
		{
			DECODES_PER_AF = iAttemptsPerAFCycle;
		}
	}
	
	/**
	 * Method used to get the number of times the DecodeManager object will fail
	 * in a row before the camera autofocus is called again.
	 * 
	 * @return
	 * 		The number of times the DecodeManager object will fail in a row before the camera autofocus is called again.
	 */
	public int getDecoderAttemptsPerAFCycle()
	{
		return DECODES_PER_AF;
	}
	
	/**
	 * Method used to count the number of times the DecodeManager failed to decode the image
	 * and launch the auto-focus of the camera is it was unsuccessful more than "DECODES_PER_AF" times in a row.
	 * 
	 * @param successfulScanResult
	 * 		Was the last scan successful?
	 */
	private void focusIfRequired(boolean successfulScanResult)
	{
        try
        {
    		if( isCameraOpen && isAutoFocusSupported )
    		{
                // Reset the counter to 0 when a successful scan occurs
    		    if ((!decodeMgr.isDecodingEnabled()) || successfulScanResult)
    		    {
    		    	// A reset followed by the increment below leaves the counter at 1. With the
    		    	// default of 8, the first autofocus comes on the 7th failure in a row after a
    		    	// success. After that it comes on every 8th failure.
    		    	iDecAttempt = 0;
    		    }
    
    			// Increase the attempt count
    			iDecAttempt++;
    
    			// Autofocus is only started after a failed frame, never after a successful one.
    			if( iDecAttempt >= getDecoderAttemptsPerAFCycle() && !successfulScanResult )
    			{
    			    iDecAttempt = 0;
    			    
   			    	// No callback is passed, so the focus result is ignored. A still-running focus
   			    	// call throws here, and the exception is logged.
   			    	camera.autoFocus(null);
    			}
    		}
        }
        catch(Exception e)
        {
            HSMLog.e(e);
        }
	}
	
	/**
	 * Method used to decode the image through the DecodeManager
	 * 
	 * @param yuv the image to decode.
	 */
	private synchronized void decode(byte[] yuv, int width, int height)
	{	    
        // The frame is stored before decoding, so getLastImage returns it even if decoding throws.
        // The method is synchronized on this manager.
        try
        {
        	// Store the last image
        	setLastImage(yuv, width, height);
       
        	// Try to decode the image
            HSMDecodeResult[] results = decodeMgr.decode(yuv, width, height);
            
            // Process the results      
            if (results.length > 0)
            {
                // Fire the DecodeEvent
                PluginManager.onDecode(results);            
               
                // The image contained a barcode
                focusIfRequired(true);
            }
            // Did not decode the image
            else 
            {
                // Fire the DecodeFailedEvent
                PluginManager.onDecodeFailed();   
            	
                // The image did not contain a barcode
                focusIfRequired(false);
            }
        }
        catch(Exception e)
        {
            HSMLog.e(e);
        }
	}
	    
    // Error callback from the camera
    Camera.ErrorCallback errorCallback = new Camera.ErrorCallback()
    {    
        @Override   
        public void onError(int error, Camera camera)
        {   
            HSMLog.e("ERROR: " + error);
            
            // Media server died
            if (error == Camera.CAMERA_ERROR_SERVER_DIED)
            {
                // reopenCamera opens a new Camera, and openCamera registers this callback on it
                // again.
                reopenCamera();
            }
            // Camera was taken by another client
            else if (error == Camera.CAMERA_ERROR_EVICTED)
            {
                // After this close, isCameraOpen is false, so later preview frames are ignored and
                // no buffer is queued again.
                closeCamera();
            }
        }
    };
    
    // The preview callback
    Camera.PreviewCallback previewCallback = new Camera.PreviewCallback()
    {    
        @Override
        public void onPreviewFrame(byte[] imageData, Camera camera)
        {        
            try
            {
                // A null frame skips decoding but still re-queues the buffer below.
                if (isCameraOpen && imageData != null)
                {
                	// Get the size of the preview frame
	                Camera.Size previewSize = camera.getParameters().getPreviewSize();
	                // The size is read from the current parameters on every frame, so a size
	                // change is picked up at once.
	                int imgWidth = previewSize.width;
	                int imgHeight = previewSize.height;
	                
	                // Make sure this is a valid image
	                int requestedImageSize = imgWidth * imgHeight;
	                
	                // Make sure the format is valid
	                if (imageData.length > requestedImageSize)
	                {
	                    // Only the luminance samples at the start of the buffer are decoded
	                    byte[] decodeData = new byte[requestedImageSize];
	                    // Only the Y plane of the NV21 frame is copied. For example, at 1280x720
	                    // that is 921600 bytes of a 1382400-byte frame.
	                    System.arraycopy(imageData, 0, decodeData, 0, requestedImageSize);
	                    
	                    // decode receives a copy because imageData is previewBuffer, which goes
	                    // back to the camera below and is overwritten by the next frame. The copy
	                    // is kept as the last image.
	                    decode(decodeData, imgWidth, imgHeight);
	                    
	                    //Send UI thread the sample image so if plugins wish to take a screen shot, they can use this
	                    PluginManager.onImage(imageData, imgWidth, imgHeight);
	                }
	                // The preview format is NOT supported
	                else
	                {
	                	// This branch is reached when the frame holds no more than width*height
	                	// bytes, including exactly that many.
	                	String errorMsg = "Preview Size Is Not Valid!\r\n" +
	                						"The set preview size is " + imgWidth + "x" + imgHeight + "\r\n" +
	                						"The image returned is " + imageData.length + "bytes but should be at least " + (imgWidth*imgHeight);
	                	Toast.makeText(appContext, errorMsg, Toast.LENGTH_LONG).show();
	                	
	                	// Don't add the callback buffer or the camera will just keep generating errors
	                	return;
	                }
                }

                // Make sure to add the buffer back to it so data can continue to be streamed to it
                if (isCameraOpen)
                {
                	// There is only one buffer. Frames that arrive before this line runs are
                	// dropped by the camera.
                	camera.addCallbackBuffer(previewBuffer);
                }
            }
            catch (Exception e)
            {
                HSMLog.e(e);
            }
        }
    }; 
    
    /**
     * Method attempts to open the camera.
     */
    public void openCamera()
    {
        // Does nothing if the camera is already open. Exceptions are logged, not rethrown.
        HSMLog.trace();
        
        try
        {
            // Is the camera already open?
            if (!isCameraOpen)
            {                
                // Explore the camera options (requires GINGERBREAD)
                exploreCameraOptions();
    
                // If only one facing exists, it overrides the stored preference. If both exist,
                // useFrontFacingCamera decides.
                if (frontFacingCameraIndex >= 0 && rearFacingCameraIndex == -1)
                {
                    useFrontFacingCamera = true;
                }
                else if (frontFacingCameraIndex == -1 && rearFacingCameraIndex >= 0)
                {
                    useFrontFacingCamera = false;
                }
    
                // No cameras to open
                else if (frontFacingCameraIndex == -1 && rearFacingCameraIndex == -1)
                {
                    // Before GINGERBREAD, both indexes stay -1, so the method returns here without
                    // opening anything.
                    return;
                }
                
                // Open the front-facing camera if requested (requires GINGERBREAD)
                Boolean openedFrontCam = false;
                if (useFrontFacingCamera)
                {         
                    // Returns false when there is no front camera or opening it fails. In that
                    // case the default open below is used.
                    openedFrontCam = openFrontFacingCameraIfAvailable();
                }
                 
                // Try opening the camera ten times
                if (!openedFrontCam)
                {       
                    int numTries = 0;
                    // Up to ten attempts, with a one-second sleep after each failure.
                    while (numTries++ < 10)
                    {
                        try
                        {
                            camera = Camera.open();
                            break;
                        }
                        catch (Exception e)
                        {
                            HSMLog.d("HSMLog", "Camera Open Fails = " + numTries);
                            Thread.sleep(1000);
                        }                   
                    }   
                    
                    openCameraIndex = 0;
                }
                
                // No attempt opened a camera: the flag stays clear so that the next call tries again
                if (camera == null)
                {
                    return;
                }
                
                // Set the flag
                isCameraOpen = true;

                // Set the error callback
                camera.setErrorCallback(errorCallback);                                       
                
                // Defaults are applied once to each camera opened, including after a switch or a
                // reopen; closeCamera clears the flag.
                if (!isCameraDefaulted)
                {
                    setDefaultSettings();
                    
                    isCameraDefaulted = true;
                }
            }
        }
        catch (Exception e)
        {
            HSMLog.e(e);
        }
    }
    
    /**
     * Method closes the camera.
     */
    public void closeCamera()
    {
        HSMLog.trace();
        
        try
        {
            // A second call, or a call while closed, does nothing.
            if (camera != null)
            {
                // Release the camera
                camera.release();
                
                // Set the flags; the next camera opened can start its preview, gets the defaults and
                // has its flash off
                isCameraOpen = false;
                isPreviewing = false;
                isCameraDefaulted = false;
                isFlashEnabled = false;
                isAutoFocusSupported = false;
    
                // Kill the handle
                camera = null;
            }
        }
        catch (Exception e)
        {
            HSMLog.e(e);
        }
    }
    
    /**
     * Method closes the camera and then re-opens it again.
     */
    public void reopenCamera()
    {
        HSMLog.trace();
        
        // Closing first frees the camera so that openCamera can open it again. openCamera does
        // nothing while isCameraOpen is true.
        closeCamera();
        openCamera();
    }
    
    /**
     * Method used to start camera preview.
     */
    public void startPreview()
    {
    	// The guard keeps the buffer and callback from being registered again while the preview is
    	// already running.
    	if (!isPreviewing)
    	{
            // The buffer is queued before the callback and preview start, so the first frame has a
            // buffer to land in.
            camera.addCallbackBuffer(previewBuffer);
            camera.setPreviewCallbackWithBuffer(previewCallback);
            camera.startPreview();   
            isPreviewing = true;
    	}    	
    }
    
    /**
     * Stops camera preview.
     */
    public void stopPreview()
    {
    	// The flag is cleared before the call, so it is false even if stopPreview throws.
    	isPreviewing = false;
    	
    	// Stop the preview
        camera.stopPreview();
    }
    
    /**
     * Method used to switch the camera to the front-facing camera or the rear-facing camera (if a front-facing camera exists)
     * 
     * @param useFront
     * 		TRUE to switch to front-facing camera, FALSE to switch to rear-facing camera.
     */
    public void switchToFrontFacingCamera(Boolean useFront)
    {
        HSMLog.trace();
        
        // The camera is only reopened when the choice changes. If just one facing exists,
        // openCamera may override the new choice.
        if (useFront && !useFrontFacingCamera)
        {
            useFrontFacingCamera = true;
            
            reopenCamera();
        }
        else if (!useFront && useFrontFacingCamera)
        {
            useFrontFacingCamera = false;
            
            reopenCamera();
        }
    }
      
    /**
     * Method used to determine if the camera is currently using the front-facing camera.
     */
    public Boolean usingFrontCamera()
    {
        return useFrontFacingCamera;
    }
    
    /**
     * Method used to find the best camera preview size for the phone screen resolution
     * 
     * @return
     *     The size at which the camera preview frame should be set.
     */
    public Camera.Size getOptimalPreviewSize()
    {
        HSMLog.trace();
        
        Camera.Parameters camParams = camera.getParameters();
        List<Camera.Size> supportedPreviewSizes = camParams.getSupportedPreviewSizes();

        // Default to the first size
        Camera.Size returnSize = supportedPreviewSizes.get(0);
        
        try
        {        
            WindowManager wm = (WindowManager) appContext.getSystemService(android.content.Context.WINDOW_SERVICE);        
            Display display = wm.getDefaultDisplay();
            // Longer side first, so portrait and landscape give the same ratio. For example,
            // 1080x1920 becomes 1920x1080, a ratio of 1.778.
            Point screenRes = new Point(Math.max(display.getWidth(), display.getHeight()), Math.min(display.getWidth(), display.getHeight()));
                        
            float screenAspectRatio = (float)screenRes.x / (float)screenRes.y;
            
            int min = Integer.MAX_VALUE;
           
            /*
             * Find a resolution that has an aspect ratio close to the screen.
             * The tolerance for the difference between aspect ratios is 0.4.
             * 
             * Among those, pick the resolution closest to (but at least ASPECT_TOLARANCE_RES below) one megapixel.
             */

            final int HD_RES = 2073600;
            final int VGA_RES = 307200;
            final int MEGAPIXEL = 1000000;
            final float ASPECT_TOLARANCE = 0.4f;
            // 1000000 - 78400 = 921600 (1280x720), which caps the pixel count below HD_RES. Its
            // NV21 frame, 1382400 bytes, fits in previewBuffer.
            final int ASPECT_TOLARANCE_RES = 78400;
            
            for(Camera.Size size : supportedPreviewSizes)
            {               
                float aspectRatio = (float)size.width / (float)size.height;
                int mPres = size.width * size.height;
                int mPdelta = MEGAPIXEL - mPres;
                float arDelta = Math.abs(screenAspectRatio - aspectRatio);
                
                // A size must be within 0.4 of the screen ratio and have between 307200 and 921600
                // pixels. If no size passes, the first supported size is returned.
                if(arDelta <= ASPECT_TOLARANCE && mPdelta >= ASPECT_TOLARANCE_RES && mPres <= HD_RES && mPres >= VGA_RES)
                {
                    // Since mPdelta is at least 78400 here, the smallest delta means the largest
                    // size that qualifies. On a tie, the earlier entry is kept.
                    if(Math.abs(mPdelta) < min)
                    {
                       min = Math.abs(mPdelta);                  
                       returnSize = size;
                    }
                }
            }
        }
        catch (Exception e)
        {
            HSMLog.e(e);
        }
            
        // Return the chosen preview size
        return returnSize;
    }
    
    /**
     * Method used to check if the camera flash is currently enabled.
     */
    public boolean isFlashEnabled()
    {
        HSMLog.trace();
        
        return isFlashEnabled;
    }
    
    /*
     * Method used to enable or disable the camera flash.
     */
    public void enableFlash(boolean enable)
    {
        HSMLog.trace();
        
        try
        {
            // Enable flash on phone
            Camera.Parameters params = camera.getParameters();
    
            // Enable Flash
            if (enable)
            {
                // Check to see if this device supports the flash features
                List<String> oSupportedFlash = params.getSupportedFlashModes();
                // If the modes are null, neither the flash mode nor isFlashEnabled changes.
                if (oSupportedFlash != null)
                {
                    // Torch is preferred and FLASH_MODE_ON is the fallback. If neither is listed,
                    // only the flag is cleared.
                    if (oSupportedFlash.contains(Camera.Parameters.FLASH_MODE_TORCH))
                    {
                        // Set the flash mode to torch                
                        params.setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);
                                                                            
                        // Set the enable flag
                        isFlashEnabled = true;                            
                    }
                    else if (oSupportedFlash.contains(Camera.Parameters.FLASH_MODE_ON))
                    {
                        // Set the flash mode to on                
                        params.setFlashMode(Camera.Parameters.FLASH_MODE_ON);
                                                                            
                        // Set the enable flag
                        isFlashEnabled = true;  
                    }
                    else
                    {
                        // No Supported Flash Modes
                        isFlashEnabled = false;
                    }
                }
            }
            // Disable Flash
            else
            {    
                // Set the flash mode to Off
                params.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
    
                // Set the enable flag                
                isFlashEnabled = false; 
            }
    
            // Set the parameters
            camera.setParameters(params);
        }
        catch (Exception e)
        {
            HSMLog.e(e);
        }
    }
    
    /**
     * The mode is passed on without checking it against the supported list. Failures are printed,
     * not logged or rethrown.
     */
    public void setAutofocus(String focusMode)
    {
    	try 
    	{
	    	Camera.Parameters params = camera.getParameters();
	    	params.setFocusMode(focusMode);	    	
	    	camera.setParameters(params);
    	} 
    	catch (Exception e) 
    	{
			e.printStackTrace();
		}
    }
    
    /**
     * Method used to get the width of the last image captured by the camera.
     */
    public int getLastImageWidth()
    {
    	return lastImageWidth;
    }
    
    /**
     * Method used to get the height of the last image captured by the camera.
     */
    public int getLastImageHeight()
    {
    	return lastImageHeight;
    }
    
    /**
     * Method used to retrieve the last image captured by the camera.
     * 
     * @return
     * 		The byte[] image data for the last image captured by the camera.
     */
    public byte[] getLastImage()
    {
        return baLastImage;
    }
    
    public void setLastImage(byte[] lastImageData, int width, int height)
    {
        baLastImage = lastImageData;
        lastImageWidth = width;
        lastImageHeight = height;
    }
    
    /**
     * Method used to adjust the camera image display orientation.
     * 
     * @param rotation
     *      The current screen orientation.
     */
    public void adjustCameraDisplayOrientation(int rotation)
    {
        HSMLog.trace();
        
        try
        {
            int degrees = 0;
            
            // Values other than the four rotations leave degrees at 0.
            switch(rotation)
            {
            case Surface.ROTATION_0: degrees = 0;
                break;
            case Surface.ROTATION_90: degrees = 90;
                break;
            case Surface.ROTATION_180: degrees = 180;
                break;
            case Surface.ROTATION_270: degrees = 270;
                break;
            }
    
            int result;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD)
            {
                // For example, a back camera mounted at 90 with the device at 0 gives 90.
                result =  getDisplayOrientation(openCameraIndex, degrees);
            }
            else
            {
                // Assumes a sensor mounted at 90 degrees. For example, ROTATION_90 gives 0 and
                // ROTATION_0 gives 90.
                result = (90 - degrees + 360) % 360;
            }
    
            camera.setDisplayOrientation(result);
        }
        catch (Exception e)
        {
            HSMLog.e(e);
        }
    }
    
    /**
     * This method cancels any ongoing auto-focus, briefly switches to a
     * non-auto focus mode and then restores the previous focus mode.
     */
    public void killAutofocus()
    {
        try
        {
            // Cancel any ongoing auto-focus
            camera.cancelAutoFocus();
            
            // Get the current focus mode
            Camera.Parameters params = camera.getParameters();
            // Saved so the mode can be restored after the temporary switch.
            String focusMode = params.getFocusMode();
            
            // Set the focus mode to INFINITY
            List<String> supportedFocusModes = params.getSupportedFocusModes();
            // If none of these three modes is supported, the first setParameters just reapplies
            // the current mode.
            if (supportedFocusModes.contains(Camera.Parameters.FOCUS_MODE_INFINITY))
            {
                params.setFocusMode(Camera.Parameters.FOCUS_MODE_INFINITY);
            }           
            else if (supportedFocusModes.contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO))
            {
                params.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO);
            }
            else if (supportedFocusModes.contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE))
            {
                params.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
            }
            // Two separate setParameters calls are needed. Folding them into one would never apply
            // the temporary mode.
            camera.setParameters(params);
            
            // Set the focus mode back to it's previous state
            params.setFocusMode(focusMode);
            camera.setParameters(params);
        }
        catch (Exception e)
        {
            HSMLog.e(e);
        }
    }
    
    /*****************************************
     * BELOW ARE PRIVATE METHODS
     *****************************************/
    
    /**
     * Method used to apply the default settings to ensure auto-focus and auto-macro 
     * is enabled for optimal scanning!
     */
    @TargetApi(Build.VERSION_CODES.GINGERBREAD)
    private void setDefaultSettings()
    {
        // Runs once for each camera opened. Errors are logged, and the camera still counts as
        // defaulted.
        HSMLog.trace();

        try
        {
            // Get the current camera parameters
            Camera.Parameters params = camera.getParameters();
                    
            // In the case of Glass, use the first supported preview size at a fixed frame rate
            if (Build.MODEL.toLowerCase(Locale.ENGLISH).contains("glass"))
            {
                // On devices whose model name contains this text, the first listed size and a
                // fixed 30 fps are used, and the ISO step is skipped.
                HSMLog.d("Google Glass Detected!");
                
                // Use the first supported preview size
                Camera.Size firstSize = params.getSupportedPreviewSizes().get(0);
                params.setPreviewSize(firstSize.width, firstSize.height);
                
                // Force 30 fps
                params.setPreviewFpsRange(30000, 30000);
            }
            else
            {
                // Set the preview size closest to one megapixel with an aspect ratio near the screen's
                Camera.Size optimalSize = getOptimalPreviewSize();
                params.setPreviewSize(optimalSize.width, optimalSize.height);
                
                // Get the highest frame rate                                   
                setHighestFrameRate(params);
                
                // Set ISO 800 if it is supported
                String iso = params.get("iso-values");
                if(iso!=null)
                {
                    // "iso-values" is a comma-separated device parameter. If the key is missing,
                    // the ISO is left unchanged.
                    String[] val = iso.split(",");
                    if (val != null && val.length > 0)
                    {
                	    for (String str : val)
                	    {
                	        // The first entry matching "800" or "ISO800" (any case) wins.
                	        if (str.equals("800") || str.toUpperCase().equals("ISO800"))
                	        {
                                params.set("iso",str);  
                	            break;
                	        }
                	    }
                    }
                }    
            }
                              
            // Set the focus area       
            setFocusArea(params);
            
            // Enable auto focus           
            List<String> oFocusModes = params.getSupportedFocusModes();        
            if (oFocusModes != null)
            {
                // Try the macro mode first
                if (oFocusModes.contains(Camera.Parameters.FOCUS_MODE_MACRO))
                {
                	// Macro is preferred over auto. Without either, isAutoFocusSupported stays
                	// false and focusIfRequired never starts autofocus.
                	params.setFocusMode(Camera.Parameters.FOCUS_MODE_MACRO);
                        
                	isAutoFocusSupported = true;
                }
                else if (oFocusModes.contains(Camera.Parameters.FOCUS_MODE_AUTO))
                {
                    params.setFocusMode(Camera.Parameters.FOCUS_MODE_AUTO);
                        
                    isAutoFocusSupported = true;
                }
            }    
    
            // Check to see if the NV21 images are supported
            List<Integer> formats = params.getSupportedPreviewFormats();
            if( formats!=null && formats.contains(ImageFormat.NV21) )
            {
                params.setPreviewFormat(ImageFormat.NV21);
            }
            
            // If zoom is supported by the device, ensure zoom is set at default 0
            if(params.isZoomSupported())
            {
                // Zoom is set to 0 only if the device supports zoom.
                params.setZoom(0);
            }
            
            // Use the first supported picture size
            List<Camera.Size> pictureSizes = params.getSupportedPictureSizes();
            if (pictureSizes != null && pictureSizes.size() > 0)
            {
                // The first listed picture size is used as is.
                Camera.Size full = params.getSupportedPictureSizes().get(0);
                params.setPictureSize(full.width, full.height);
            }
            
            // Set the image quality
            params.setJpegQuality(100);
            
            // Update the camera parameters
            camera.setParameters(params);
        }
        catch(Exception e)
        {
            HSMLog.e(e);
        }
    }
    
    /**
     * Method used to find the largest preview fps and set it in the camera profile
     */
    @TargetApi(Build.VERSION_CODES.GINGERBREAD)      
    private void setHighestFrameRate(Camera.Parameters params)
    {
        // The ranges come sorted in ascending order, so the last one has the highest maximum rate.
        try
        {
            // This requires GINGERBREAD
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.GINGERBREAD)
            {
                return;
            }
            
            // Set the preferred preview fps
            List<int[]> fps = params.getSupportedPreviewFpsRange();        
            if (fps != null)
            {   
                // Use the largest fps range available                
                int[] largestFps = fps.get(fps.size() - 1);
                // Values are fps times 1000. For example, {15000, 30000} means 15 to 30 fps.
                params.setPreviewFpsRange(largestFps[0], largestFps[1]);
            }    
        }
        catch (Exception e)
        {
            HSMLog.e(e);
        }
    }
    
    /**
     * Method used to set the focus area of the camera.
     * 
     * @param params
     */
    @TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)      
    private void setFocusArea(Camera.Parameters params)
    {
        try
        {
           // Check to see if the number of camera focus areas is supported
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH)
            {
                return;
            }
            
            int maxFocusAreas = params.getMaxNumFocusAreas();
            if (maxFocusAreas > 0)
            {
                List<Camera.Area> meteringAreas = new ArrayList<Camera.Area>();
                // Focus coordinates run from -1000 to 1000, so this is the middle third in each
                // direction.
                Rect areaRect1 = new Rect(-333, -333, 333, 333);    // specify an area (in the center)
                // Weights range from 1 to 1000.
                meteringAreas.add(new Camera.Area(areaRect1, 1000)); // set weight to 1000
                params.setFocusAreas(meteringAreas);
            }   
        }
        catch (Exception e)
        {
            HSMLog.e(e);
        }
    }
    
    /**
     * 
     * Method uses the Build API to avoid the camera being upside down
     * 
     * @param cameraID
     *      The current camera
     * @param currentDeviceOrientation
     *      The current orientation of the device
     * 
     * @return
     *      The display orientation in degrees, or -1 on failure
     */
    @TargetApi(Build.VERSION_CODES.GINGERBREAD)      
    private int getDisplayOrientation(int cameraID, int currentDeviceOrientation)
    {       
        try
        {
            // This method requires GINGERBREAD
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.GINGERBREAD)
            {
                return -1;
            }
            
            Camera.CameraInfo camInfo = new Camera.CameraInfo();
            Camera.getCameraInfo(cameraID, camInfo);
            
            // coming back 0, 90, 180, 270 expected
            int degrees = currentDeviceOrientation;
            
            int result = -1;
            
            if(camInfo.facing == Camera.CameraInfo.CAMERA_FACING_FRONT)
            {
               result = (camInfo.orientation + degrees) % 360;
               // For example, orientation 270 with the device at 90 gives (270+90)%360 = 0, and
               // then (360-0)%360 = 0.
               result = (360 - result) % 360;  // compensate the mirror
            }
            else
            {  
               // back-facing
               result = (camInfo.orientation - degrees + 360) % 360;
            }
        
            return result;  
        }
        catch (Exception e)
        {
            HSMLog.e(e);
        }
    
        return -1;
    }
    
    /**
     * Method used to opens the front-facing camera on supported phones.
     */
    @TargetApi(Build.VERSION_CODES.GINGERBREAD)      
    private Boolean openFrontFacingCameraIfAvailable()
    {
        try
        {
            // This requires GINGERBREAD
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.GINGERBREAD)
            {
                return false;
            }
            
            // Get the camera count
            int numberOfCameras = Camera.getNumberOfCameras();
            
            for (int i = 0; i < numberOfCameras; i++)
            {
                Camera.CameraInfo info = new Camera.CameraInfo();
                Camera.getCameraInfo(i, info);
                // The first front camera found is the one opened.
                if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT)
                {
                    camera = Camera.open(i);
                    openCameraIndex = i;
                    
                    return true;
                }
            }
        }
        catch (Exception e)
        {
            HSMLog.e(e);
        }
        
        return false;
    }
    
    /**
     * Method used to find the indexes of the front and rear facing cameras.
     */
    @TargetApi(Build.VERSION_CODES.GINGERBREAD)      
    private void exploreCameraOptions()
    {       
        try
        {
            // This requires GINGERBREAD
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.GINGERBREAD)
            {
                // Both indexes stay -1 here, which makes openCamera return without opening.
                return;
            }
            
            // Get the camera count
            int numberOfCameras = Camera.getNumberOfCameras();
            
            // If several cameras share a facing, the last index wins. The indexes are never reset
            // between calls.
            for (int i = 0; i < numberOfCameras; i++)
            {
                Camera.CameraInfo info = new Camera.CameraInfo();
                Camera.getCameraInfo(i, info);
                if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT)
                {
                    frontFacingCameraIndex = i;
                }
                else if (info.facing == Camera.CameraInfo.CAMERA_FACING_BACK)
                {
                    rearFacingCameraIndex = i;
                }            
            }
        }
        catch (Exception e)
        {
            HSMLog.e(e);
        }
    }   
}
