package com.honeywell.barcode;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.hardware.Camera;
import android.util.Log;
import android.widget.Toast;

import com.honeywell.camera.CameraManager;
import com.honeywell.camera.FullResolutionDecode;
import com.honeywell.camera.HSMCameraPreview;
import com.honeywell.misc.APIVersion;
import com.honeywell.misc.HSMLog;
import com.honeywell.plugins.PluginManager;
import com.honeywell.plugins.SwiftPlugin;
import com.honeywell.plugins.decode.DecodeResultListener;
import com.honeywell.plugins.decode.DefaultDecodePlugin;

//=============================================================================
/*! \class HSMDecoder
 * 
 * \b Main API class to user for operating the Imager decoder.
 *  
 * 
 */
//=============================================================================
public class HSMDecoder
{
	/*
	 * Singleton Imager decoder
	 */
	private static HSMDecoder instance = null;
	
	//=========================================================================
	/*! Constructor 
	 * 
	 */
	//=========================================================================
	private HSMDecoder(Context context) 
	{  
		HSMLog.trace();
		try
		{
			// The context given on the first getInstance call is kept for the life of the
			// singleton. It starts the preview activity and is used to fetch the camera manager
			// again later.
			this.context = context;
			previewIntent = new Intent(context, HSMCameraPreview.class);
			cameraMgr = CameraManager.getInstance(context);
			decodeMgr = DecodeManager.getInstance(context);
	        // A null decode manager ends construction early and leaves decodePlugin null. The
	        // instance is still cached, so decoder-backed calls return their fallback values and
	        // plugin-backed calls fail inside their own try/catch.
	        if(decodeMgr == null)
	        {
	            Toast.makeText(context, "This app is no longer valid, please contact a representative.", Toast.LENGTH_LONG).show();        
	            return;
	        }
	         
	        // The plugin is built only after a decode manager exists. One plugin is shared by
	        // every listener added through this class.
	        if(decodePlugin == null)
	        {
	        	decodePlugin = new DefaultDecodePlugin(context);
	        }
		}
		catch(Exception e)
		{
			HSMLog.e(e);
		} 
	}
	
	//=========================================================================
	/*! Descructor 
	 * 
	 */
	//=========================================================================
	private void dispose()
	{
		HSMLog.trace();
		try
		{
	        // The plugin is disposed and cleared first. Then all plugins are stopped and removed
	        // before the decode and camera managers are destroyed, so no plugin stays registered
	        // against a destroyed manager.
	        if(decodePlugin != null)
	        {
	           decodePlugin.dispose();
	           decodePlugin = null;
	        }
	        
	        PluginManager.stopPlugins();
	        PluginManager.removeAllPlugins();
	         
	        DecodeManager.destroyInstance();
	        CameraManager.destroyInstance();
		}
		catch(Exception e)
		{
			HSMLog.e(e);
		}
	}
	
	/*
	 * Private
	 */
	private CameraManager cameraMgr = null;
	private DecodeManager decodeMgr = null;
	/**
	 * Time in milliseconds of the last accepted scan request. Starting at 0 lets the first scan
	 * through.
	 */
	private Long scanLockoutTimer = 0L;
	private Intent previewIntent = null;
	private Context context;
	private DefaultDecodePlugin decodePlugin = null;

	//=========================================================================
	/*! Get or create an instance of HSMDecoder.
	 * 
	 */
	//=========================================================================
	public static HSMDecoder getInstance(Context context)
	{
	    // Only the first call builds the instance, and later calls ignore their context argument.
	    // A new context takes effect only after disposeInstance.
	    if (instance == null)
	    {
	      instance = new HSMDecoder(context);
	    }
	    return instance;
	}
	
	public static String getAPIVersion()
	{
		return APIVersion.getVersion();
	}
 
	//=========================================================================
	/*! Disposes the HSMDecoder instance.
	 * 
	 */
	//=========================================================================
	 public static void disposeInstance()
	  {
	  	try
	  	{
	    // dispose catches its own exceptions, so the reference is always cleared once it returns,
	    // and the next getInstance builds a fresh instance.
	    if (instance != null)
	    {
	      instance.dispose();
	      instance = null;
	    }
	  	}
	  	catch(Exception e)
		{
  			HSMLog.e(e);
		}
	  }
	
	//=========================================================================
	/*!
	 * 
	  @param activeCamera ActiveCamera to make default.
	  */
	//=========================================================================
	public void setActiveCamera(ActiveCamera activeCamera)
	{
		try
		{
			HSMLog.trace();
			// Any value other than FRONT_FACING, including null, selects the rear-facing camera.
			cameraMgr.switchToFrontFacingCamera(activeCamera == ActiveCamera.FRONT_FACING);
		}
		catch(Exception e)
		{
  			HSMLog.e(e);
		}
	}

	//=========================================================================
	/*! Enables decoding.
	 * 
	  * @param enable true to enable decoding, or false to disable decoding.
	  */
	//=========================================================================
	public void enableDecoding(boolean enable)
	{
		try
		{
			HSMLog.trace();
			if(decodeMgr != null)
			{
			  decodeMgr.enableDecoding(enable);
			}
		}
		catch(Exception e)
		{
  			HSMLog.e(e);
		}
	}

	//=========================================================================
	/*! Returns decoding enablement status.
	 * 
	  * @return True if decoding is enabled, false otherwise.
	  */
	//=========================================================================
	public boolean isDecodingEnabled() 
	{
		try
		{
			HSMLog.trace();
	    if(decodeMgr == null)
	    {
	      return false;
	    }
	    return decodeMgr.isDecodingEnabled();
		}
		catch(Exception e)
		{
  			HSMLog.e(e);
  			return false;
		}
	}

	//=========================================================================
	/*! @brief Add a DecodeResultListener.
	 * 
    @param resultListener the DecodeResultListener to add.
	  */
	//=========================================================================
	public void addResultListener(DecodeResultListener resultListener)
	{
		try
		{
			HSMLog.trace();
		    // The plugin is registered with PluginManager only when its first listener arrives, so
		    // later listeners do not register it again.
		    if(decodePlugin.getResultListeners().size() == 0)
		    {
		       registerPlugin(decodePlugin);
		    }
		    decodePlugin.addResultListener(resultListener);
		}
		catch(Exception e)
		{
  			HSMLog.e(e);
		}
	}
	
	//=========================================================================
	/*! Remove DecodeResultListener from the plugin.
	 * 
	  * @param resultListener DecodeResultListener to remove.
	  */
	//=========================================================================
	public void removeResultListener(DecodeResultListener resultListener)
	{
		try
		{
			HSMLog.trace();
		    decodePlugin.removeResultListener(resultListener);
		    // The listener is removed before the count is checked, so taking away the last
		    // listener unregisters the plugin.
		    if(decodePlugin.getResultListeners().size() == 0)
		    {
		      unRegisterPlugin(decodePlugin);
		    }
		}
		catch(Exception e)
		{
  			HSMLog.e(e);
		}
	}
	
	//=========================================================================
	/*! Register a plugin to be used if an image is found in the preview frame.
	 * 
	  * @param plugin a contract with abstract methods that can be implemented.
	  */
	//=========================================================================
	public void registerPlugin(SwiftPlugin plugin)
	{
		try
		{
			HSMLog.trace();
	    PluginManager.addPlugin(plugin);
		}
		catch(Exception e)
		{
  			HSMLog.e(e);
		}
	}
	
	//=========================================================================
	/*! Unregister a plugin to be used if an image is found in the preview frame.
	 * 
	  * @param plugin a contract with abstract methods that can be implemented.
	  */
	//=========================================================================
	public void unRegisterPlugin(SwiftPlugin plugin)
	{
		try
		{
			HSMLog.trace();
	    PluginManager.removePlugin(plugin);
		}
		catch(Exception e)
		{
  			HSMLog.e(e);
		}
	}
	
	//=========================================================================
	/*! Open the camera, but keep it open on backgrounding.
	 * 
	  * @param enable to true to enable camera to stay open, or false to close camera.
	  */
	//=========================================================================
	public void keepCameraInitialized(boolean enable) 
	{
		try
		{
			HSMLog.trace();
		    // The flag is stored first, so it is already set when openCamera or closeCamera runs.
		    cameraMgr.keepCameraInitialized = enable;
		    // Enabling opens the camera only if it is not already open. Disabling always calls
		    // closeCamera.
		    if (enable && !cameraMgr.isCameraOpen()) {

		        cameraMgr.openCamera();
		    }
		    else if (!enable) {

		        cameraMgr.closeCamera();
		    }
		}
		catch(Exception e)
		{
  			HSMLog.e(e);
		}
	}
	
	//=========================================================================
	/*! Save the last image to a file as 8 bit greyscale raw data
	 * 
	  * @param rawfileName Name of file to save.
	  */
	//=========================================================================
	public boolean saveLastImageAsRaw(String rawfileName)
	{
		try
		{
			HSMLog.trace();
		  if(cameraMgr == null)
		  {
		      return false;
		  }
		  // Returns false when no frame has been captured yet. The bytes are saved without any
		  // width or height.
		  byte[] lastImage = cameraMgr.getLastImage();
		  if(lastImage == null)
		  {
		  	return false;
		  }
		  return ImageUtils.SaveRawImage(rawfileName, lastImage);
		}
		catch(Exception e)
		{
  			HSMLog.e(e);
  			return false;
		}
	}
	
	//=========================================================================
	/*! Save the last image to a file as an 8 bit grey scale PNG
	 * 
	  * @param pngfileName Name of file to save.
	  */
	//=========================================================================
	public boolean saveLastImageAsPng(String pngfileName)
	{
		try
		{
			HSMLog.trace();
		  if(cameraMgr == null)
		  {
		      return false;
		  }
		  byte[] lastImage = cameraMgr.getLastImage();
		  if(lastImage == null)
		  {
		  	return false;
		  }
		  
		  // Width and height are read from the camera manager alongside the byte array, not
		  // derived from its length.
		  int lastImageWidth = cameraMgr.getLastImageWidth();
		  int lastImageHeight = cameraMgr.getLastImageHeight();
		    
		  return ImageUtils.SaveImageAsPNG(pngfileName, lastImage, lastImageWidth, lastImageHeight);
		}
		catch(Exception e)
		{
  			HSMLog.e(e);
  			return false;
		}
	}
	
	//=========================================================================
	/*! Save the last image to a file as a JPG
	 * 
	  * @param jpgfileName Name of file to save.
	  * @param jpgQuality Quality of JPG file to save.
	  */
	//=========================================================================
	public boolean saveLastImageAsJpg(String jpgfileName, int jpgQuality)
	{
		try
		{
			HSMLog.trace();
		  // The camera manager is fetched again rather than taken from the field, because
		  // releaseCameraConnection destroys the singleton while cameraMgr still holds the old
		  // reference. The fresh instance is stored back into the field.
		  cameraMgr = CameraManager.getInstance(context);
		  if(cameraMgr == null)
		  {
		      return false;
		  }
		  byte[] lastImage = cameraMgr.getLastImage();
		  if(lastImage == null)
		  {
		  	return false;
		  }
		  
		  int lastImageWidth = cameraMgr.getLastImageWidth();
		  int lastImageHeight = cameraMgr.getLastImageHeight();
		    
		  return ImageUtils.SaveImageAsJPG(jpgfileName, lastImage, lastImageWidth, lastImageHeight, jpgQuality);
		}
		catch(Exception e)
		{
  			HSMLog.e(e);
  			return false;
		}
	}
	
	//=========================================================================
	/*! Get the last taken image (full frame).
	 * 
	  * @return Bitmap of the last image taken.
	  */
	//=========================================================================
	public Bitmap getLastImage()
	{
		try
		{
			HSMLog.trace();
			// Same fetch as in saveLastImageAsJpg. Both a missing camera manager and a missing
			// frame give null.
			cameraMgr = CameraManager.getInstance(context);
	        if(cameraMgr == null)
	        {
	            return null;
	        }
	        
	        byte[] lastImage = cameraMgr.getLastImage();
	        if(lastImage == null)
	        {
	            return null;
	        }
	        int lastImageWidth = cameraMgr.getLastImageWidth();
	        int lastImageHeight = cameraMgr.getLastImageHeight();
	        
	  	  return ImageUtils.CreateGreyscaleBitmap(lastImage, lastImageWidth, lastImageHeight);
		}
		catch(Exception e)
		{
  			HSMLog.e(e);
  			return null;
		}
	}
	
	//=========================================================================
	/*! Get the last image cropped to the given barcode bounds.
	 * 
	  * @param 	barcodeBounds bounds of the barcode to crop to.
	  * @return Bitmap of the cropped greyscale image.
	  */
	//============================================ =============================
	public Bitmap getLastBarcodeImage(BarcodeBounds barcodeBounds)
	{
		try
		{
			HSMLog.trace();
			cameraMgr = CameraManager.getInstance(context);
	        if(cameraMgr == null)
	        {
	            return null;
	        }
	        
	        byte[] lastImage = cameraMgr.getLastImage();
	        if(lastImage == null)
	        {
	            return null;
	        }
	        
	        int lastImageWidth = cameraMgr.getLastImageWidth();
	        int lastImageHeight = cameraMgr.getLastImageHeight();
	        
	  	  // The crop is encoded as a JPEG at quality 100 and decoded straight back into a Bitmap.
	  	  // If the crop comes back null, the length access throws and the method returns null.
	  	  byte[] croppedImg = ImageUtils.CreateCroppedGreyscaleJpg(lastImage, lastImageWidth, lastImageHeight, barcodeBounds, 100);
	  	  return  BitmapFactory.decodeByteArray(croppedImg, 0, croppedImg.length);
		}
		catch(Exception e)
		{
  			HSMLog.e(e);
  			return null;
		}
	}
	
	//=========================================================================
	/*! Get the Decoder Version
	 * 
	  * @return String decoder version
	  */
	//=========================================================================
	public String getDecoderVersion()
	{
		try
		{
			HSMLog.trace();
	// Without a decoder the version is the empty string, the same value any exception returns.
	if(decodeMgr == null)
	{
	return "";
	}
	String jni = decodeMgr.ReportDecoderVersion(DCLDecoderRevision.JNI_LAYER);
	
	String cl = decodeMgr.ReportDecoderVersion(DCLDecoderRevision.CONTROL_LOGIC);
	
	String full = "Decoder inactive\r\n";
	
	// The full library version is reported only once the decoder is activated; until then the
	// fixed inactive line is used.
	if (DecodeManager.getInstance(context).isActivated()) 
	{
		full = decodeMgr.ReportDecoderVersion(DCLDecoderRevision.FULL_DECODER);
	}
	
	String lm = "LM Version: " + decodeMgr.GetLMRevision();
	
	// The parts are joined with no added separator, so any line breaks come from the decoder
	// strings and the inactive line.
	return jni + cl + full + lm;
		}
		catch(Exception e)
		{
  			HSMLog.e(e);
  			return "";
		}
	}
	
	//=========================================================================
	/*! Start scanning a barcode
	 * 
	  */
	//=========================================================================
	public void scanBarcode()
	{
	  try
		{
			HSMLog.trace();
     	// A null decode manager means construction stopped early, so the user sees the toast
     	// instead of the preview.
     	if( decodeMgr != null)
     	{
     		//350ms delay on scanning
     		if (System.currentTimeMillis() - scanLockoutTimer > 350)
     		{
     			// The timestamp is set before the activity starts, so even a request that throws
     			// blocks the next one for 350 ms. For example, an accepted call at 1000 ms blocks
     			// a call at 1200 ms (gap 200) and lets one through at 1351 ms (gap 351).
     			scanLockoutTimer = System.currentTimeMillis();
     	  	context.startActivity(previewIntent);
     		}
     		else
     		{
     			Log.d("HSMDecoder", "ScanLockoutOccurred!");
     		}
     	}  
     	else
     	{
     		Toast.makeText(context, "Your trial period has ended, this software is no longer valid!", Toast.LENGTH_LONG).show();
     	}
		}
		catch(Exception e)
		{
  			HSMLog.e(e);
		}
	}
	
	//=========================================================================
	/*! Start scanning a barcode using full resolution
	 * 
	  */
	//=========================================================================
	public void scanBarcodeFullResolution()
	{
	  try
		{
			HSMLog.trace();
     	if( decodeMgr != null)
     	{
     		//350ms delay on scanning
     		if (System.currentTimeMillis() - scanLockoutTimer > 350)
     		{
     			// Shares scanLockoutTimer with scanBarcode. A full-resolution scan within 350 ms
     			// of a preview scan, or the reverse, is dropped.
     			scanLockoutTimer = System.currentTimeMillis();
     	  	FullResolutionDecode.scanBarcode(context);
     		}
     		else
     		{
     			Log.d("HSMDecoder", "ScanLockoutOccurred!");
     		}
     	}  
     	else
     	{
     		Toast.makeText(context, "Your trial period has ended, this software is no longer valid!", Toast.LENGTH_LONG).show();
     	}
		}
		catch(Exception e)
		{
  			HSMLog.e(e);
		}
	}
	
	//=========================================================================
	/*! Enable the specified symbologies.
	 * 
	  * @param symbologies the list of symbologies (see public static final ints of Symbology
	  */
	//=========================================================================
	public boolean enableSymbology(int[] symbologies)
	{
		try
		{
			HSMLog.trace();
	    // Starts true, so an empty array reports success. A null array throws and reports false.
	    boolean result = true;
	    // Every id is sent even after a failure, because &= still evaluates each call. The result
	    // is true only if every SetProperty returns 1.
	    for (int c=0;c<symbologies.length;c++)
	    {
	    	// postal groups share one decoder property that takes the group number
	    	if (symbologies[c] >= Symbology.POSTAL_GROUP_1 && symbologies[c] <= Symbology.POSTAL_GROUP_30)
	    		result &= decodeMgr.SetProperty(437321729,symbologies[c]) == 1;
	    	else
	    	{
		    	// Most symbologies take 1 to switch on, and the cases below pass larger enable
		    	// values. Any id not listed, including one outside Symbology, gets 1.
		    	int val = 1;
		    	//some symbologies have different values...
				switch (symbologies[c])
				{
				case Symbology.AZTEC:
				case Symbology.DATAMATRIX:
					val = 3;
					break;
				case Symbology.MAXICODE:
					val = 127;
					break;
				case Symbology.QR:
					val = 15;
					break;
				default:
					val = 1;
					break;
				}
				// Non-postal ids are themselves the decoder property ids; the value written is the
				// enable value chosen above.
				result &= decodeMgr.SetProperty(symbologies[c],val) == 1;
	    	}
	    }
	    return result;
		}
		catch(Exception e)
		{
  			HSMLog.e(e);
  			return false;
		}
	}
	
	//=========================================================================
	/*! Enable the specified symbology.
	 * 
	  * @param symbology int of the symbology to enable (see public static final ints of Symbology).
	  * @return True if the symbology was properly enabled.
	  */
	//=========================================================================
	public boolean enableSymbology(int symbology)
	{
		try
		{
	    return enableSymbology(new int[]{symbology});
		}
		catch(Exception e)
		{
  			HSMLog.e(e);
  			return false;
		}
	}
	
	//=========================================================================
	/*! Disable the specified symbologies.
	 * 
	 	@param symbologies is list of symbology ints (see public static final ints of Symbology).
	 */
	//=========================================================================
	public void disableSymbology(int[] symbologies)
	{
		try
		{
			HSMLog.trace();
	    // Disabling writes 0 and ignores the return code, so unlike enableSymbology there is no
	    // success result.
	    for (int c=0;c<symbologies.length;c++)
	    {
	    	// Every postal group maps to the one shared property, so disabling any group number
	    	// clears whichever group is currently set.
	    	if (symbologies[c] >= Symbology.POSTAL_GROUP_1 && symbologies[c] <= Symbology.POSTAL_GROUP_30)
	    	{
	    		decodeMgr.SetProperty(437321729, 0);
	    	}
	    	else
	    	{
	    		decodeMgr.SetProperty(symbologies[c],0);
	    	}
	    }
		}
		catch(Exception e)
		{
  			HSMLog.e(e);
		}
	}
	
	//=========================================================================
	/*! Disable the specified symbology.
	 * 
	  * @param symbology is symbology int (see public static final ints of Symbology).
	  */
	//=========================================================================
	public void disableSymbology(int symbology)
	{
		try
		{
	    disableSymbology(new int[]{symbology});
		}
		catch(Exception e)
		{
  			HSMLog.e(e);
		}
	}
	
	//=========================================================================
	/*! Check if  the specified symbology is enabled.
	 * 
	  * @param symbology int of the symbology to check (see public static final ints of Symbology).
	  * @return True if symbology is enabled.
	  */
	//=========================================================================
	public boolean isSymbologyEnabled(int symbology)
	{
		try
		{
			HSMLog.trace();
			// A postal group is enabled when the shared postal property holds its group number.
			if (symbology >= Symbology.POSTAL_GROUP_1 && symbology <= Symbology.POSTAL_GROUP_30)
				return decodeMgr.GetProperty(437321729) == symbology;
			// Any nonzero value counts as enabled, so AZTEC set to 3 or QR set to 15 reads as
			// true. A missing decoder throws here and reads as false.
			return decodeMgr.GetProperty(symbology) != 0;
		}
		catch(Exception e)
		{
  			HSMLog.e(e);
  			return false;
		}
	}
	
	//=========================================================================
	/*! Set the OCR user template.
	 * 
	  * @param userTemplate byte[] of user template.
	  */
	//=========================================================================
	public void setOCRUserTemplate(byte[] userTemplate)
	{
		try
		{
			HSMLog.trace();
	    decodeMgr.SetStringProperty(-1711091710, userTemplate);
		}
		catch(Exception e)
		{
  			HSMLog.e(e);
		}
	}
	
	//=========================================================================
	/*! Set the OCR active template.
	 * 
	  * @param activeTemplate int of the OCR active template.
	  */
	//=========================================================================
	public void setOCRActiveTemplate(int activeTemplate)
	{
		try
		{
			HSMLog.trace();
	    decodeMgr.SetProperty(453169155, activeTemplate);
		}
		catch(Exception e)
		{
  			HSMLog.e(e);
		}
	}
	
	//=========================================================================
	/*! Toggle the default decoding Sound on or off.
	 * 
	  * @param enable is true to enable the sound otherwise false.
	  */
	//=========================================================================
	public void enableSound(boolean enable)
	{
		try
		{
			HSMLog.trace();
	    decodePlugin.enableSound(enable);
		}
		catch(Exception e)
		{
  			HSMLog.e(e);
		}
	}
	
	//=========================================================================
	/*! Toggle the default decoding aimer on or off.
	 * 
	  * @param enable is true to enable the aimer otherwise false.
	  */
	//=========================================================================
	public void enableAimer(boolean enable)
	{
		try
		{
			HSMLog.trace();
	    decodePlugin.enableAimer(enable);
		}
		catch(Exception e)
		{
  			HSMLog.e(e);
		}
	}
	
	//=========================================================================
	/*! Toggle the flash to fire when a barcode is successfully decoded.
	 * 
	  * @param enable is true to enable the flash otherwise false.
	  */
	//=========================================================================
	public void enableFlashOnDecode(boolean enable)
	{
		try
		{
			HSMLog.trace();
			// Only this plugin setter checks for null; the others rely on the surrounding
			// try/catch when the plugin was never built.
			if (decodePlugin != null)
				decodePlugin.enableFlash(enable);
		}
		catch(Exception e)
		{
  			HSMLog.e(e);
		}
	}
	
	//=========================================================================
	/*! Toggle the auto-contrast text under the preview window.
	 * 
	  * @param enable is true to toggle the text on otherwise false.
	  */
	//=========================================================================
	public void enableAutoContrastText(boolean enable)
	{
		try
		{
			HSMLog.trace();
	    decodePlugin.enableAutoContrastText(enable);
		}
		catch(Exception e)
		{
  			HSMLog.e(e);
		}
	}
	
	//=========================================================================
	/*! Check if the flash fires when a barcode is successfully decoded.
	 * 
	  * @return True if the flash is enabled.
	  */
	//=========================================================================
	public boolean isFlashOnDecodeEnabled()
	{
		try
		{
			HSMLog.trace();
			return decodePlugin.isFlashEnabled();
		}
		catch(Exception e)
		{
  			HSMLog.e(e);
  			return false;
		}
	}
	
	//=========================================================================
	/*! Turn the flash on or off.
	 * 
	  * @param enable is true to turn the flash on otherwise false.
	  */
	//=========================================================================
	public void toggleFlash(boolean enable)
	{
		try
		{
			HSMLog.trace();
			if(cameraMgr != null)
			{ 
				cameraMgr.enableFlash(enable);
			}
		}
		catch(Exception e)
		{
  			HSMLog.e(e);
		}
	}
	
	//=========================================================================
	/*! Check if the flash is toggled on or off.
	 * 
	  * @return True if the flash is on otherwise false.
	  */
	//=========================================================================
	public boolean isFlashToggled()
	{
		try
		{
			HSMLog.trace();
	    if(cameraMgr == null)
	    {
	      return false;
	    }
	    return cameraMgr.isFlashEnabled();
		}
		catch(Exception e)
		{
  			HSMLog.e(e);
  			return false;
		}
	}
	
	//=========================================================================
	/*! Set the aimer color.
	 * 
	  * @param color is hex value of the color.
	  */
	//=========================================================================
	public void setAimerColor(int color)
	{
		try
		{
			HSMLog.trace();
	    decodePlugin.setAimerColor(color);
		}
		catch(Exception e)
		{
  			HSMLog.e(e);
		}
	}
	
	//=========================================================================
	/*! Set the aimer color.
	 *
	  * @param red color value 0-255
	  * @param blue color value 0-255
	  * @param green color value 0-255
	  */
	//=========================================================================
	public void setAimerColor(int red, int blue, int green)
	{
		try
		{
			// Color.rgb takes red, green, blue, so the arguments are reordered from this method's
			// red, blue, green parameters. For example, (255, 0, 128) gives red 255, green 128,
			// blue 0.
			setAimerColor(Color.rgb(red, green, blue));
		}
		catch(Exception e)
		{
  			HSMLog.e(e);
		}
	}
	
	//=========================================================================
	/*! Set text to display under the camera preview.
	 * 
	  * @param text text under the preview window.
	  */
	//=========================================================================
	public void setOverlayText(String text)
	{
		try
		{
			HSMLog.trace();
	    decodePlugin.setText(text);
		}
		catch(Exception e)
		{
  			HSMLog.e(e);
		}
	}

	//=========================================================================
	/*! Set autofocus state
	 * 
	  * @param autofocus one of the FOCUS_MODE constants defined in Camera.Parameters.
	  */
	public void setAutofocus(String autofocus){
		// Unlike the other setters this has no try/catch, so any exception, including one from a
		// null cameraMgr, reaches the caller.
		cameraMgr.setAutofocus(autofocus);
	}

	//=========================================================================
	/*! Set text color under the preview window.
	 * 
	  * @param color text under the preview window.
	  */
	//=========================================================================
	public void setOverlayTextColor(int color)
	{
		try
		{
			HSMLog.trace();
	    decodePlugin.setTextColor(color);
		}
		catch(Exception e)
		{
  			HSMLog.e(e);
		}
	}
	
	//=========================================================================
	/*! Set text color under the preview window.
	 * 
	  * @param red the color value 0-255.
	  * @param blue the color value 0-255.
	  * @param green the color value 0-255.
	  */
	//=========================================================================
	public void setOverlayTextColor(int red, int blue, int green)
	{
		try
		{
			// Same reordering as setAimerColor(int, int, int): the parameters are red, blue,
			// green, while Color.rgb takes red, green, blue.
			setOverlayTextColor(Color.rgb(red, green, blue));
		}
		catch(Exception e)
		{
  			HSMLog.e(e);
		}
	}
	
	//=========================================================================
	/*! Set decoder window mode
	 * 
	  @param windowMode WindowMode enum
	  */
	//=========================================================================
	public void setWindowMode(WindowMode windowMode)
	{
		try
		{
			HSMLog.trace();
	    // A null windowMode throws here and is only logged. The default branch leaves the decoder
	    // property unchanged.
	    switch (windowMode)
	    {
	      case OFF:
	        setDecoderProperty(436211723, 0);
	        break;
	      case CENTERING:
	        setDecoderProperty(436211723, 2);
	        break;
	      case WINDOWING:
	        setDecoderProperty(436211723, 3);
	        break;
	      default:
	        break;
	    }
		}
		catch(Exception e)
		{
  			HSMLog.e(e);
		}
	}
	
	//=========================================================================
	/*! Get decoder window mode
	 * 
	  * @return current WindowMode of the decoder
	  */
	//=========================================================================
	public WindowMode getWindowMode()
	{
		try
		{
			HSMLog.trace();
			// Values 0, 2 and 3 match what setWindowMode writes. Anything else, including -1 when
			// the decoder is missing, reads as OFF.
			switch (getDecoderProperty(436211723))
			{
						case 0:
							return WindowMode.OFF;
						case 2:
		        return WindowMode.CENTERING;
			    case 3:
			      return WindowMode.WINDOWING;
			    default:
			      return WindowMode.OFF;
			}
		}
		catch(Exception e)
		{
  			HSMLog.e(e);
  			return WindowMode.OFF;
		}
	}
	
	//=========================================================================
	/*! Set the active decode window.
      window[0] is Left, window[1] is Right, 
      window[2] is Top, and window[3] is Bottom. 

      @param left left edge of the window.
      @param right right edge of the window.
      @param top top edge of the window.
      @param bottom bottom edge of the window.
	  */
	//=========================================================================
	public void setWindow(int left, int right, int top, int bottom)
	{
		try
		{
			HSMLog.trace();
	    setDecoderProperty(436211726, left);
	    setDecoderProperty(436211727, right);
	    setDecoderProperty(436211724, top);
	    setDecoderProperty(436211725, bottom);
		}
		catch(Exception e)
		{
  			HSMLog.e(e);
		}
	}
	
	//=========================================================================
	/*! Get the active decode window.
       
      @return int[] where window[0] is Left, window[1] is Right, 
      window[2] is Top, and window[3] is Bottom. 
	  */
	//=========================================================================
	public int[] getWindow()
	{
		try
		{
			HSMLog.trace();
			// Entries follow setWindow's parameter order. An entry is -1 if the decoder is missing
			// or that read fails.
			int[] params = new int[4];
	    params[0] = getDecoderProperty(436211726);
	    params[1] = getDecoderProperty(436211727);
	    params[2] = getDecoderProperty(436211724);
	    params[3] = getDecoderProperty(436211725);
	    return params;
		}
		catch(Exception e)
		{
  			HSMLog.e(e);
  			return null;
		}
	}
	
	//=========================================================================
	/*! Get the Decoder Property.
	 * 
	  * @param param - parameter of which to retrieve the data
	  * @return Integer value of the parameter.
	  */
	//=========================================================================
	public int getDecoderProperty(int param)
	{
		try
		{
			HSMLog.trace();
	    if(decodeMgr == null)
	    {
	      // -1 marks a missing decoder or an exception, and cannot be told apart from a property
	      // whose stored value is -1.
	      return -1;
	    }
	    return decodeMgr.GetProperty(param);
		}
		catch(Exception e)
		{
  			HSMLog.e(e);
  			return -1;
		}
	}
	
	//=========================================================================
	/*! Set the Decoder Property.
	 * 
	  * @param param parameter of which to set the data.
	  * @param data value of the parameter to set.
	  * @return Result code of the decoder, or -1 if the decoder is unavailable or an error occurred.
	  */
	//=========================================================================
	public int setDecoderProperty(int param, int data)
	{
		try
		{
			HSMLog.trace();
	    if(decodeMgr == null)
	    {
	        return -1;
	    }
	    // The decoder's code is returned unchanged; enableSymbology treats 1 as success.
	    return decodeMgr.SetProperty(param, data);
		}
		catch(Exception e)
		{
  			HSMLog.e(e);
  			return -1;
		}
	}
	
	//=========================================================================
	/*! Release the camera connection to the HSMCameraPreview
	 * 
	 */
	//=========================================================================
	public boolean releaseCameraConnection()
	{
		HSMLog.trace();
	  try
	  {
	    // Only the camera singleton is destroyed. cameraMgr keeps the old reference until
	    // initCameraConnection or one of the image getters fetches a new one.
	    CameraManager.destroyInstance();
	    return true;
	  }
	  catch(Exception e)
		{
  			HSMLog.e(e);
  			return false;
		}
	}
	
	//=========================================================================
	/*! Initalize the camera connection to the HSMCameraPreview
	 * 
	 */
	//=========================================================================
	public boolean initCameraConnection()
	{
		HSMLog.trace();
		try
		{
	    // The camera manager is fetched again so that a connection released earlier is rebuilt
	    // before the camera opens.
	    cameraMgr = CameraManager.getInstance(context);
	    cameraMgr.openCamera();
	    return true;
		}
		catch(Exception e)
		{
  			HSMLog.e(e);
  			return false;
		}
	}
	
	//=========================================================================
	/*! Get the Camera object.
	 * 
	 * @return null if cameraMgr is not initalized otherwise the Camera object.
	 */
	//=========================================================================
	public Camera getCamera()
	{
		HSMLog.trace();
		try
		{
	    if(cameraMgr == null)
	    {
	      return null;
	    }
	    // openCamera runs on every call before the Camera object is returned.
	    cameraMgr.openCamera();
	    return cameraMgr.getCamera();
		}
		catch(Exception e)
		{
  			HSMLog.e(e);
  			return null;
		}
	}
	
	//=========================================================================
	/*! Decode an image
	 * 
    * @param imgData: raw YUV image data
    * @param imgWidth: image width
    * @param imgHeight: image height
    * @return HSMDecodeResult[] decode result. Can one or more barcodes.
	 */
	//=========================================================================
	public HSMDecodeResult[] decodeImage(byte[] imgData, int imgWidth, int imgHeight)
	{
		HSMLog.trace();
		try
		{
	    if(decodeMgr == null)
	    {
	      return null;
	    }
	    // Null is returned both for a missing decoder and for an exception.
	    return decodeMgr.decode(imgData, imgWidth, imgHeight);
		}
		catch(Exception e)
		{
  			HSMLog.e(e);
  			return null;
		}
	}
	
	//=========================================================================
	/*! Get the number of read attempts per autofocus cycle for the decoder.
	 * 
	 * @return Number of read attempts per autofocus cycle.
	 */
	//=========================================================================
	public int getDecodesPerAFCycle()
	{
		HSMLog.trace();
		try
		{
	    if(cameraMgr == null)
	    {
	      // -1 marks a missing camera manager or an error.
	      return -1;
	    }
	    return cameraMgr.getDecoderAttemptsPerAFCycle();
		}
		catch(Exception e)
		{
  			HSMLog.e(e);
  			return -1;
		}
	}
	
	//=========================================================================
	/*! Set the number of read attempts per autofocus cycle for the decoder.
	 * @param attempts number of read attempts per autofocus cycle.
	 */
	//=========================================================================
	public void setDecodesPerAFCycle(int attempts)
	{
		HSMLog.trace();
		try
		{
	    if(cameraMgr == null)
	    {
	      // Without a camera manager the value is dropped with no error.
	      return;
	    }
	    cameraMgr.setDecoderAttemptsPerAFCycle(attempts);
		}
		catch(Exception e)
		{
  			HSMLog.e(e);
		}
	}
}
