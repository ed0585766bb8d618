/*
 * Draws decoded barcodes as numbered outlines over the camera preview and lets the user pick one
 * by touch or by speaking its number. Each onDecode maps every result's corners from image to view
 * coordinates and builds a fresh ARFrame list, numbering barcodes by data and symbology so a code
 * keeps its number until the next onStart. onDraw repaints icons, outlines and labels, then
 * invalidates to keep redrawing. A touch or a recognized digit goes through NotifyListeners, which
 * marks the frame selected, finishes the plugin and hands that single result to the result
 * listeners. Ears supplies speech events, and TextToSpeech speaks the chosen number back.
 */
package com.honeywell.plugins.ar;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.BlurMaskFilter;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.speech.tts.TextToSpeech;
import android.view.MotionEvent;

import com.honeywell.barcode.BarcodeBounds;
import com.honeywell.barcode.HSMDecodeResult;
import com.honeywell.camera.CameraManager;
import com.honeywell.misc.HSMLog;
import com.honeywell.plugins.CanvasIcon;
import com.honeywell.plugins.DecodeBasePlugin;
import com.honeywell.plugins.PluginResultListener;
import com.honeywell.plugins.SwiftPluginHelper;
import com.honeywell.plugins.decode.DecodeResultListener;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Locale;

public class AugmentedRealityPlugin extends DecodeBasePlugin implements EarsEventListener, TextToSpeech.OnInitListener 
{
	/**
	 * paintFrame and paintText share the accent colour set by setAccentColor; paintSelected is
	 * translucent yellow, used for icons and the fill over selected frames.
	 */
	private Paint paintFrame, paintText, paintSelected;
	private ArrayList<ARFrame> arFrames;
	/**
	 * Maps barcode data plus symbology to its frame number as a string; recreated on each onStart,
	 * so numbering restarts at 1.
	 */
	private Hashtable<String,String> frameNumHashTable;
	/**
	 * Set once a frame is chosen by touch; it blocks further touch selection and limits outlines
	 * to selected frames until a failed decode clears it.
	 */
	private boolean touched;
	private boolean speechEnabled;
	private String speechOverlay;
	private Ears ears;
	private TextToSpeech mouth; 
	private CanvasIcon touchIcon, speakIcon;
	/**
	 * viewWidth and viewHeight are the target size for mapping image corners; iFailures counts
	 * failed decodes and is reset on onStart and when the frames are cleared.
	 */
	private int viewWidth, viewHeight, iFailures;

	private Context appContext;
	
	public AugmentedRealityPlugin(Context context, Boolean useSpeech)
	{
		super(context);
		appContext = context;
		
		paintFrame = new Paint();
		paintFrame.setStyle(Paint.Style.FILL_AND_STROKE);
		paintFrame.setColor(Color.argb(255, 238, 49, 36));
		paintFrame.setStrokeWidth(4); 
		paintFrame.setMaskFilter(new BlurMaskFilter(6, BlurMaskFilter.Blur.SOLID));
		
		paintText = new Paint();
		paintText.setStyle(Paint.Style.FILL_AND_STROKE);
		paintText.setColor(Color.argb(255, 238, 49, 36));
		paintText.setStrokeWidth(4); 
		paintText.setTextSize(60);

		paintSelected = new Paint();
		paintSelected.setStyle(Paint.Style.FILL_AND_STROKE);
		paintSelected.setColor(Color.YELLOW);
		paintSelected.setStrokeWidth(1); 
		paintSelected.setAlpha(100);
		
		// speechEnabled starts false, so passing true here creates the recognizer and speech
		// engine.
		enableSpeech(useSpeech);
		
		touchIcon = new CanvasIcon(SwiftPluginHelper.loadImageFromResourceDrawable(context, "hsm_touch"));
		speakIcon = new CanvasIcon(SwiftPluginHelper.loadImageFromResourceDrawable(appContext, "hsm_speak"));
	}
	
	/**
	 * Enable or disable spoken/voice commands.
	 * */
	public void enableSpeech(Boolean enabled)
	{
		// Acts only on a change of state, and enabling again reuses the recognizer and speech
		// engine made before, so no extra ones are created. Without a network or recognizer no
		// Ears is made, and only speech output is set up.
		if(enabled && !speechEnabled)//enable
		{
			if(ears == null && Ears.IsAvailable(appContext))
			{
				ears = new Ears(appContext);
				ears.enableListenBeep(false);
				ears.setOnEarsEventListener(this);
			}
			if(mouth == null) mouth = new TextToSpeech(appContext, this);
			speechEnabled = true;
		}
		else if(!enabled && speechEnabled)
		{
			if(ears != null) ears.stopListening();
			speechEnabled = false;
		}
	}
	
	public Boolean isSpeechEnabled()
	{
		return speechEnabled;
	}
	
	public void setAccentColor(int color)
	{
		super.setAccentColor(color);
		paintFrame.setColor(color);
		paintText.setColor(color);
	}
		
	protected void onStart()
	{
		super.onStart();
		frameNumHashTable = new Hashtable<String,String>();
		arFrames = new ArrayList<ARFrame>();
		touched = false;
		speechOverlay = "";
		iFailures = 0;
		enableSpeech(speechEnabled);
		// Listening starts only if speech is on and a recognizer exists, which needs a network and
		// recognition service.
		if(speechEnabled && ears != null) ears.startListening();
	}
	
	protected void onStop()
	{
		super.onStop();
		// Ends the restart loop but keeps the recognizer and speech engine, so a later onStart can
		// reuse them; onDestroy releases both.
		if(ears != null) ears.stopListening();
	}
	
	protected void onDestroy()
	{
		super.onDestroy();
		if(ears != null) ears.dispose();
        if(mouth != null) mouth.shutdown();
	}
	
	protected void onDecode(HSMDecodeResult[] results)
	{
		try
		{
			super.onDecode(results);
						
			// Frames go into a separate list that replaces arFrames only after every result is
			// mapped; if mapping throws, the catch leaves the previous frames in place.
			ArrayList<ARFrame> arFramesTemp = new ArrayList<ARFrame>();
			boolean usingFrontCamera = CameraManager.getInstance(appContext).usingFrontCamera();
			
			for(HSMDecodeResult res : results)
			{		
				BarcodeBounds bounds = res.getBarcodeBounds();
				
				int imgWidth = bounds.getOriginalImageWidth();
				int imgHeight = bounds.getOriginalImageHeight();
				int screenRotation = SwiftPluginHelper.getScreenRotation(appContext);
				
				Point viewTL, viewTR, viewBL, viewBR;
				// Each corner is mapped on its own, using the view size last stored by
				// onSizeChanged or onDraw and the camera flag read once per batch.
				viewTL = SwiftPluginHelper.imgCoordToViewCoord(bounds.getTopLeft(), viewWidth, viewHeight, imgWidth, imgHeight, screenRotation, usingFrontCamera);
				viewTR = SwiftPluginHelper.imgCoordToViewCoord(bounds.getTopRight(), viewWidth, viewHeight, imgWidth, imgHeight, screenRotation, usingFrontCamera);
				viewBL = SwiftPluginHelper.imgCoordToViewCoord(bounds.getBottomLeft(), viewWidth, viewHeight, imgWidth, imgHeight, screenRotation, usingFrontCamera);
				viewBR = SwiftPluginHelper.imgCoordToViewCoord(bounds.getBottomRight(), viewWidth, viewHeight, imgWidth, imgHeight, screenRotation, usingFrontCamera);

				int frameNumber = AssignFrameNumber(res);
				arFramesTemp.add(new ARFrame(res, viewTL, viewTR, viewBL, viewBR, frameNumber));
			}
			
			//swap the frames data
			arFrames = arFramesTemp;
		}
		catch(Exception e)
		{
			HSMLog.e(e);
		}
	}

	protected void onDecodeFailed()
	{
		super.onDecodeFailed();
		// Cleared on every failure, so touch selection works again once the barcodes leave view.
		touched = false;
		if(++iFailures > 5) //reset only after more than 5 failures
		{
			// The sixth failure since the last clear empties the list, so outlines do not vanish
			// on a single missed frame.
			arFrames = new ArrayList<ARFrame>(); 
			iFailures = 0;
		}
	}
	
	protected void onImage(byte[] image, int width, int height)
	{
		super.onImage(image, width, height);
	}
	
	protected void onSizeChanged(int w, int h, int oldw, int oldh)
	{
		super.onSizeChanged(w, h, oldw, oldh);
		adjustGUIScalars(w,h);
	}
	
	@SuppressLint({"DrawAllocation", "ClickableViewAccessibility"})
	protected void onDraw(Canvas uiLayer)
	{
		super.onDraw(uiLayer);
		
		try 
		{
			// Refreshes the stored size each draw, so onDecode maps corners to the current view
			// size.
			adjustGUIScalars(getWidth(), getHeight());
			
			//Draw speak, touch icons
			touchIcon.Draw(uiLayer, 15, 15, paintSelected);
			if(speechEnabled) 
			{    
				// The speak icon sits right of the touch icon: x is its width plus 25 against the
				// touch icon's 15, leaving a 10-pixel gap.
				speakIcon.Draw(uiLayer, touchIcon.getWidth()+25, 15, paintSelected);
			}

			if(speechOverlay != ""){
				float tx = paintText.measureText(speechOverlay);		
				// Centres the overlay horizontally with its baseline 20 pixels above the bottom;
				// onBeginningOfSpeech and onEndOfSpeech set and clear it.
				uiLayer.drawText(speechOverlay, getWidth()/2 - tx/2, getHeight()-20, paintText);
			}
			
			//Simply draw the frames (and selection icons if necessary) and receive output
			for(ARFrame arf : arFrames)
			{			
				
				//Always draw selection box if applicable
				if(arf.selected == true)
				{
					//Draw a transparent yellow box over the frame
					Path framePath = new Path();
					// Traces tl, tr, br, bl in perimeter order, so the filled path follows the
					// outline.
					framePath.moveTo(arf.tl.x, arf.tl.y);
					framePath.lineTo(arf.tr.x, arf.tr.y);
					framePath.lineTo(arf.br.x, arf.br.y);
					framePath.lineTo(arf.bl.x, arf.bl.y);
					framePath.lineTo(arf.tl.x, arf.tl.y);
					
					uiLayer.drawPath(framePath, paintSelected);
				}
				
				//once a frame has been touched or spoken, draw only the selected frames
				if(touched==true && arf.selected==false) continue;

				//Specific frame highlighting
				uiLayer.drawLine(arf.tl.x, arf.tl.y, arf.tr.x, arf.tr.y, paintFrame);
				uiLayer.drawLine(arf.tr.x, arf.tr.y, arf.br.x, arf.br.y, paintFrame);
				uiLayer.drawLine(arf.br.x, arf.br.y, arf.bl.x, arf.bl.y, paintFrame);
				uiLayer.drawLine(arf.bl.x, arf.bl.y, arf.tl.x, arf.tl.y, paintFrame);

				Point c = arf.GetCentroid();
				String num = String.valueOf(arf.number);
				float tx = paintText.measureText(num);

				// Centres the number horizontally on the centroid, with the text baseline at the
				// centroid's y.
				uiLayer.drawText(num, c.x-tx/2, c.y, paintText);
			}
		}
		catch(Exception e)
		{
			HSMLog.e(e);
		}
		
		// Requests another draw at once, keeping outlines and overlay current without waiting for
		// other invalidation.
		invalidate();
	}
	
	public boolean onTouchEvent(MotionEvent e)
	{	
		super.onTouchEvent(e);
		
		// Only a press while nothing is selected tries a selection; every event is still consumed
		// by returning true.
		if(touched == false && e.getAction() == MotionEvent.ACTION_DOWN) 
		{
			//Select touched frame if applicable
			for(ARFrame arf : arFrames)
			{
				int[] p = new int[2];
				// Subtracts the view's position in its window from the raw touch position, giving
				// coordinates in the same space as the mapped corners.
				getLocationInWindow(p);
	            int x = (int)e.getRawX() - p[0];
	            int y = (int)e.getRawY() - p[1];
				
				// The first frame in list order whose box contains the point wins, so where boxes
				// overlap the earlier frame is chosen.
				if(arf.IsPointWithin(x,y)==true)
				{
					touched = true;
					NotifyListeners(arf);
					break;
				}
			}
					
			return true;
		}
		
		return true;
	}
	
	private void adjustGUIScalars(int w, int h)
	{
		viewWidth = w;
		viewHeight = h;
	}

	@SuppressLint("DefaultLocale")
	public void onSpeachRecognition(ArrayList<String> voiceResults)
	{
		try
		{
			if(voiceResults != null)
			{	
				for(String word : voiceResults)
				{	
					int frameNum=0;
					// Only single-digit results are tried, so voice can pick frames 1 to 9; any other
					// result is skipped.
					if(word.length() == 1 && Character.isDigit(word.charAt(0)))
					{
						frameNum = Integer.parseInt(word);						
					}
					else continue; 

					for(ARFrame arf : arFrames)
					{
						if(arf.number == frameNum)
						{
						  mouth.speak(word, TextToSpeech.QUEUE_FLUSH, null);
  
						  NotifyListeners(arf);
						  break;
						}
					}					
				}
			}	
		}
		catch (Exception e) {}
	}	
	
	public void onBeginningOfSpeech()
	{
		// Shown by onDraw until onEndOfSpeech clears it.
		speechOverlay = "Speech detected...";
	}

	public void onEndOfSpeech(){
		speechOverlay = "";
	}
	
	@SuppressLint("DefaultLocale")
	private int AssignFrameNumber(HSMDecodeResult data)
	{
		int frameNumber = 0;
		String key = data.getBarcodeData() + data.getSymbology();
		String number = frameNumHashTable.get(key);
		
		if(number != null){
			frameNumber = Integer.parseInt(number); //number exists for the particular item so assign it
		}
		else{
			number = String.valueOf(frameNumHashTable.size() + 1);
			frameNumHashTable.put(key, number); // the number does not exist yet, so assign the next one and store it
			frameNumber = Integer.parseInt(number);
		}
		
		return frameNumber;
	}
	
	private void NotifyListeners(ARFrame frame)
	{
		//notify results listeners
		beepIfSoundEnabled();
		// Marked selected before finish so onDraw still highlights it.
		frame.selected = true;
		
		// Listeners get an array holding only the chosen frame's result, and each listener is cast
		// to DecodeResultListener.
		HSMDecodeResult[] results = {frame.result};
		
		finish();
		
		for(PluginResultListener rl : this.getResultListeners())
		{
			((DecodeResultListener)rl).onHSMDecodeResult(results);
		}
		signalResultFound(20);
	}

	public void onInit(int status) {	
		// Sets US English for speaking the chosen number back.
		mouth.setLanguage(Locale.US);
	}
}
