package com.honeywell.camera;

import android.content.Context;
import android.os.Build;
import android.view.Display;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.WindowManager;

import com.honeywell.misc.HSMLog;
import com.honeywell.plugins.PluginManager;

/**
 * Surface view showing the camera preview; it opens the camera and starts or stops
 * the plugins as the surface is created and destroyed.
 * 
 *
 */
public class CameraPreviewLayer extends SurfaceView implements SurfaceHolder.Callback
{
    private CameraManager cameraMgr = null;
    private Context context;    
    private SurfaceHolder surfaceHolder = null;
        
    /*****************************************
     * BELOW ARE PUBLIC METHODS
     *****************************************/
    
    public CameraPreviewLayer(Context context)
    {        
        super(context);
        
        // Store the context
        this.context = context;
        
        // Instantiate the surface and cameramanager
        instantiateSurface();
    }
    
    /**
     * Public method is called every time the surface is created. For
     * example, this occurs when the application is brought into
     * focus after having been backgrounded.
     */
    public void surfaceCreated(SurfaceHolder holder)
    {
        // Store the holder
        surfaceHolder = holder;
        
        // Create the surface
        createSurface();
    }

    /**
     * Public method is called every time the surface format or size
     * changes.
     */
    public void surfaceChanged(SurfaceHolder holder, int format, int w, int h)
    {       
        // Rotation is read from the default display, not from the sizes passed in.
        HSMLog.trace();     
        
        // Determine which direction the user is holding the phone
        WindowManager wm = (WindowManager) context.getSystemService(android.content.Context.WINDOW_SERVICE);        
        Display display = wm.getDefaultDisplay();          
        
        // Adjust the orientation
        cameraMgr.adjustCameraDisplayOrientation(display.getRotation());
    }

    /**
     * Public method is called every time the application is
     * backgrounded.
     */
    public void surfaceDestroyed(SurfaceHolder holder)
    {
    	destroySurface(); // Destroy the surface and everything associated with it...
    }
    
    /**
     * This relies on surfaceHolder having been set by an earlier surfaceCreated.
     */
    public void startScanning()
    {
        instantiateSurface();
        createSurface();   
    }
    
    public void stopScanning()
    {
        destroySurface();
    }
    
    /*****************************************
     * BELOW ARE PRIVATE METHODS
     *****************************************/
         
    /**
     * Creates the camera manager and initializes the surface.
     */
    private void instantiateSurface()
    {        
        HSMLog.trace();
        
        try
        {
            // Every layer shares the same singleton, so closing it here affects all of them.
            cameraMgr = CameraManager.getInstance(context);
            // Reopens the camera if a previous destroySurface closed it. Otherwise this does
            // nothing.
            cameraMgr.openCamera();
    
            // We are responsible for receiving surface creation/destruction callbacks
            SurfaceHolder holder = getHolder();
            
            // Register this instance to listen for the surface events
            holder.addCallback(this);
            
            // Set the surface type, it's a push surface. The method below is deprecated (but still required) on older versions of android
            holder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
        }
        catch (Exception e)
        {
            HSMLog.e(e);
        }
    }
    
    /**
     * Called when the surface is ready to be used.
     */
    private void createSurface()
    {
        HSMLog.trace();
        
        // Plugins are started only when the camera and preview started without an exception.
        try
        {
            // Open the camera and set the surface as a holder
            if (initializeCamera(surfaceHolder))
            {
                // Start the plugins
                PluginManager.startPlugins();
            }
        }
        catch (Exception e)
        {
            HSMLog.e(e);
        }
    }
    
    /**
     * Called to unbind resources during surface destruction.
     */
    private void destroySurface()
    {
        HSMLog.trace();
                                
        try
        {
            // Stop the plugins
            PluginManager.stopPlugins();
    	
            // If the camera is already closed, plugins are still stopped and the camera is not
            // touched.
            if (cameraMgr.isCameraOpen())
            {
            	// Autofocus is cancelled before the preview stops.
            	cameraMgr.killAutofocus();
                
                // The preview is left running on the C771 model
                if(!Build.MODEL.equals("C771"))
                {
                    // On the matched model, isPreviewing stays true unless the camera is closed
                    // below, so the next startPreview does not restart the preview or re-queue the
                    // buffer.
                    cameraMgr.stopPreview();
                }
                
                // Only close the camera if it's required                    
                if (!cameraMgr.keepCameraInitialized)
                {
                    // keepCameraInitialized defaults to true, so by default the camera stays open
                    // across surface destruction.
                    cameraMgr.closeCamera();
                }
            }
        }
        catch (Exception e)
        {
            HSMLog.e(e);
        }
    }
    
    /**
     * Called to initialize the camera. 
     * 
     * If successful, the camera preview will start automatically.
     * 
     * @param holder 
     * 		The surface holder used during preview
     * @return
     * 		TRUE if initialization is successful.
     */
    private Boolean initializeCamera(SurfaceHolder holder)
    {
        HSMLog.trace();
        
        Boolean initSuccess = false;
        
        try
        {
            // Make sure we have a camera
            cameraMgr.openCamera();
    
            // The display has to be attached before startPreview. If the preview is already
            // running, only the display changes.
            cameraMgr.getCamera().setPreviewDisplay(holder);
                                                   
            // Start the camera preview
            cameraMgr.startPreview();
            
            // Set the initialization flag
            initSuccess = true;
        }
        catch (Exception e)
        {            
            HSMLog.e(e);
        }
    
        return initSuccess;
    }   
}
